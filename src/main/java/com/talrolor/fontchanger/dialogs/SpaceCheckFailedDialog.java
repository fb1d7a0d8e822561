package com.talrolor.fontchanger.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchanger.R;

public class SpaceCheckFailedDialog extends AlertDialog {
	/**
	 * Constructor
	 * @param context
	 * The active Context
	 * @param bytesAvailable
	 * The amount of bytes available
	 * @param bytesNeeded
	 * The amount of bytes needed 
	 */
	public SpaceCheckFailedDialog(Context context, long bytesAvailable, long bytesNeeded) {
		super(context);
		this.setTitle(R.string.dialogSpaceCheckFailedTitle);
		// Sizes are shown in KiB, needed first and then available, matching the resource's
		// placeholder order. Integer division truncates, so 2,500 bytes shows as 2.
		this.setMessage(String.format(context.getString(R.string.dialogSpaceCheckFailedMessage),
				(int) (bytesNeeded / 1024),
				(int) (bytesAvailable / 1024))
		);
		this.setButton(context.getString(R.string.dialogButtonContinue), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
