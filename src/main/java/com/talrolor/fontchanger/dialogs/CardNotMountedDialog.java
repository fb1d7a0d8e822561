package com.talrolor.fontchanger.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchanger.R;

public class CardNotMountedDialog extends AlertDialog {
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 * Context of the Activity
	 * @param onDismissListener
	 * The DismissListener for the dialog, pass null for a simple dismiss()
	 * or the OnDismissListener for your FontChanger Activity (can be null)
	 */
	public CardNotMountedDialog(Context context, OnDismissListener onDismissListener) {
		super(context);
		// The context must be stored before the getString calls below, which read mContext.
		mContext = context;
		this.setIcon(android.R.drawable.ic_dialog_alert);
		this.setTitle(R.string.dialogNoCardTitle);
		this.setMessage(getString(R.string.dialogNoCardMessage));
		// With no listener the button reads Continue and only closes the dialog. With a listener
		// it reads Quit, and the dismissal then runs the caller's listener.
		this.setButton(onDismissListener == null ? getString(R.string.dialogButtonContinue) : getString(R.string.dialogButtonQuit),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
		// The listener is attached only when non-null, so the plain case just closes.
		if (onDismissListener != null) this.setOnDismissListener(onDismissListener);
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
