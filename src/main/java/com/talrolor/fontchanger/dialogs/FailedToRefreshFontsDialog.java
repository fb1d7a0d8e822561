package com.talrolor.fontchanger.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchanger.R;

public class FailedToRefreshFontsDialog extends AlertDialog {
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 * The active Context for this installation
	 */
	public FailedToRefreshFontsDialog(Context context) {
		super(context);
		// The context must be stored before getString is called below.
		mContext = context;
		this.setIcon(android.R.drawable.ic_dialog_alert);
		this.setTitle(R.string.dialogFontsRefreshFailedTitle);
		this.setMessage(getString(R.string.dialogFontsRefreshFailedMessage));
		// Quit finishes the host, so the context must be an Activity. Any other Context throws
		// ClassCastException when the button is clicked.
		this.setButton(BUTTON_NEGATIVE, getString(R.string.dialogButtonQuit), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity) mContext).finish();
			}
		});
	}

	/**
	 * Shortcut for mContext.getString(stringId)
	 * @param stringId
	 * The id of the String, as in the R class
	 * @return
	 * The String belonging to the given id
	 */
	private String getString(int stringId) {
		return mContext.getString(stringId);
	}
}
