/*
 * Builds an alert dialog that reports failed backups, with the system warning icon, entirely in
 * its constructor from string resources.
 */
package com.talrolor.fontchanger.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchanger.R;

public class BackupsCreationFailedDialog extends AlertDialog {
	/**
	 * Constructor
	 * @param context
	 * The active Context
	 */
	public BackupsCreationFailedDialog(Context context) {
		super(context);
		this.setIcon(android.R.drawable.ic_dialog_alert);
		this.setTitle(R.string.dialogBackupFailedTitle);
		// The title is passed as a resource id, but the message is first resolved through the
		// context into a String.
		this.setMessage(context.getString(R.string.dialogBackupFailedMessage));
		// Continue only closes the dialog; the app keeps running.
		this.setButton(context.getString(R.string.dialogButtonContinue), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
