/*
 * Shows an alert dialog reporting that the font list could not be refreshed, with only a negative
 * Quit button that finishes the calling activity rather than just closing the dialog.
 */
package com.talrolor.fontchangerlite.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchangerlite.R;

public class FailedToRefreshFontsDialog extends AlertDialog {
	private Context mContext;

	public FailedToRefreshFontsDialog(Context context) {
		super(context);

		mContext = context;

		setIcon(android.R.drawable.ic_dialog_alert);
		setTitle(R.string.dialogFontsRefreshFailedTitle);
		setMessage(getString(R.string.dialogFontsRefreshFailedMessage));
		setButton(BUTTON_NEGATIVE, getString(R.string.dialogButtonQuit), new DialogInterface.OnClickListener() {
			// The context must be an Activity, or this cast throws when Quit is pressed.
			public void onClick(DialogInterface dialog, int which) {
				((Activity) mContext).finish();
			}
		});
	}

	private String getString(int resId) {
		return mContext.getString(resId);
	}
}
