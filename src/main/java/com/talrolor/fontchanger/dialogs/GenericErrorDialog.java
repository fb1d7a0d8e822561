package com.talrolor.fontchanger.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchanger.R;

public class GenericErrorDialog extends AlertDialog {
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 * Context of the Activity
	 * @param exceptionMessage
	 * Message from the Exception
	 * @param onDismissListener
	 * The DismissListener for the dialog, pass null for a simple dismiss()
	 * or the OnDismissListener for your FontChanger Activity (can be null)
	 */
	public GenericErrorDialog(Context context, String exceptionMessage, OnDismissListener onDismissListener) {
		super(context);
		// The context must be stored before getString is called below.
		this.mContext = context;
		this.setTitle(R.string.dialogGenericErrorTitle);
		// The exception message fills the placeholder in the message resource.
		this.setMessage(String.format(context.getString(R.string.dialogGenericErrorMessage), exceptionMessage));
		// With no listener the button reads Continue and only closes the dialog. With a listener
		// it reads Quit, and the caller's listener runs on dismissal.
		this.setButton(onDismissListener == null ? getString(R.string.dialogButtonContinue) : getString(R.string.dialogButtonQuit),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing here also fires the listener attached below, if one was
						// given.
						dialog.dismiss();
					}
				});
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
