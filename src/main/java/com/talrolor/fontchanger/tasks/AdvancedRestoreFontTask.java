/*
 * Restores one replaced system font, taken from the cursor's current row, then asks for a reboot.
 * doInBackground picks a source: the Strings.FONTS entry keyed by the system path, or else the
 * copy in the backup folder under the preferred fonts location. It queues a single COPY on the
 * system partition and commits it. The integer result goes to onPostExecute on the UI thread,
 * which re-queries the shared cursor, dismisses the dialog shown in onPreExecute and chooses
 * between a dialog, a toast and a reboot.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.Operation;

import java.io.File;

public class AdvancedRestoreFontTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = AdvancedRestoreFontTask.class.getSimpleName();

	private Context mContext;
	private Cursor mCursor;
	private ProgressDialog mProgressDialog;

	/**
	 * Set only when commit throws NotEnoughSpaceException, and read by onPostExecute for result
	 * -3.
	 */
	private long mSpaceAvailable;
	private long mSpaceNeeded;

	public AdvancedRestoreFontTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer result;

		// Result -1 when Functions.isExtPresent is false; no file or database work is done then.
		if (!Functions.isExtPresent())
			result = -1;
		else {
			// Reads whichever row the cursor already points at; the cursor is not moved here, so
			// the caller must position it.
			String systemFontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			String systemFontLocation = "/system/fonts/" + systemFontName;

			Operation operation = new Operation(Operation.Partition.SYSTEM);

			// A font missing from /system/fonts has its database row deleted, and the task ends
			// with -2.
			if (!new File(systemFontLocation).exists()) {
				Main.mDataHelper.deleteSetFont(systemFontName);
				result = -2;
			} else {
				String actualFont;

				// Fonts with no Strings.FONTS entry need an earlier backup; without one the task
				// returns -2 and leaves the database untouched.
				if (Strings.FONTS.containsKey(systemFontLocation)) {
					actualFont = Strings.FONTS.get(systemFontLocation);
				} else {
					actualFont = Functions.getPrefFontsLocation(mContext) + "/backup/" + systemFontName;
					if (!new File(actualFont).exists())
						return -2;
				}

				operation.addOperation(Operation.Type.COPY, actualFont, "/system/fonts/" + systemFontName);

				try {
					operation.commit();
				} catch (NotEnoughSpaceException e) {
					Log.w(TAG, e.getMessage());

					mSpaceAvailable = e.getBytesAvailable();
					mSpaceNeeded = e.getBytesNeeded();

					return -3;
				}
				// Runs only after commit succeeded; an empty set location marks the font as no
				// longer replaced.
				Main.mDataHelper.setSetFont(systemFontName, "");
				result = 0;
			}
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// Re-queried before the switch so every outcome shows in the list, including a row deleted
		// on the -2 path.
		mCursor.requery();

		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		switch (result) {
		case -3:
			new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
			break;
		case -2:
			Toast.makeText(mContext, R.string.toastRestoringFontFailed, Toast.LENGTH_LONG).show();
			break;
		case -1:
			new CardNotMountedDialog(mContext, null).show();
			break;
		// Result 0, a committed copy, is the only value left, so success leads to a reboot.
		default:
			Functions.reboot(mContext, null);
			break;
		}
	}
}
