/*
 * Shows an alert-icon dialog saying no SD card is mounted, with a single neutral Continue button
 * that only dismisses it. Its strings come from the passed context's resources.
 */
package com.talrolor.fontchangerlite.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchangerlite.R;

/**
 * Dialog telling the user that no SD card is mounted.
 */
public class CardNotMountedDialog extends AlertDialog {
	private Context mContext;

	public CardNotMountedDialog(Context context) {
		super(context);

		mContext = context;

		setIcon(android.R.drawable.ic_dialog_alert);
		setTitle(R.string.dialogNoCardTitle);
		setMessage(getString(R.string.dialogNoCardMessage));
		setButton(BUTTON_NEUTRAL, getString(R.string.dialogButtonContinue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}

	/**
	 * Looks up a string resource through the context kept by the constructor.
	 */
	private String getString(int resId) {
		return mContext.getString(resId);
	}
}
