/*
 * Shows a warning with a checkbox, and each of its two buttons dismisses it. Yes also tries to
 * open the developer settings screen: it first tries one intent action, then a second, and shows a
 * toast if neither can be opened. A single dismiss listener saves the checkbox state through
 * Functions.setPrefIgnoreUSBDebuggingDisabled, so the choice is stored however the dialog closes.
 */
package com.talrolor.fontchanger.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.R;

public class TurnOnUSBDebuggingDialog extends AlertDialog {
	private static final String TAG = TurnOnUSBDebuggingDialog.class.getSimpleName();
	
	private Context mContext;
	private CheckBox mCheckBox;
	
	/**
	 * Constructor
	 * @param context
	 * The active Context for this installation 
	 */
	public TurnOnUSBDebuggingDialog(Context context) {
		super(context);
		mContext = context;
		// The checkbox becomes the dialog's content view below, and it is read only when the
		// dialog is dismissed, so it starts unchecked on every showing.
		mCheckBox = new CheckBox(mContext);
		mCheckBox.setChecked(false);
		mCheckBox.setText(R.string.dialogTurnOnUSBDebuggingCheckbox);
		this.setIcon(android.R.drawable.ic_dialog_alert);
		this.setTitle(R.string.dialogTurnOnUSBDebuggingTitle);
		this.setMessage(getString(R.string.dialogTurnOnUSBDebuggingMessage));
		this.setView(mCheckBox);
		this.setButton(BUTTON_POSITIVE, getString(R.string.dialogButtonYes), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
				// If no activity handles the first action, the platform settings action is tried
				// next; if that also throws, the user gets a toast instead of a crash.
				try {
					mContext.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, e.getMessage());
					try {
						mContext.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
					} catch (ActivityNotFoundException e2) {
						Log.w(TAG, e2.getMessage());
						Toast.makeText(mContext, R.string.toastActivityNotFoundException, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		this.setButton(BUTTON_NEGATIVE, getString(R.string.dialogButtonNo), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		// Dismiss listeners fire on every dismissal, including Yes, No and back, so the checkbox
		// value is saved on each of these paths.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Functions.setPrefIgnoreUSBDebuggingDisabled(mContext, mCheckBox.isChecked());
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
