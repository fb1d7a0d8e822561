/*
 * Shows a dialog reporting that a free-space check failed, with the needed and available amounts
 * in the message and a Continue button that dismisses it.
 */
package com.talrolor.fontchangerlite.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talrolor.fontchangerlite.R;

public class SpaceCheckFailedDialog extends AlertDialog {
	public SpaceCheckFailedDialog(Context context, int spaceAvailable, int spaceNeeded) {
		super(context);

		setTitle(R.string.dialogSpaceCheckFailedTitle);
		// Arguments go in needed-then-available order, so the resource's format placeholders must
		// expect them in that order.
		setMessage(String.format(context.getString(R.string.dialogSpaceCheckFailedMessage), spaceNeeded, spaceAvailable));
		setButton(context.getString(R.string.dialogButtonContinue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
