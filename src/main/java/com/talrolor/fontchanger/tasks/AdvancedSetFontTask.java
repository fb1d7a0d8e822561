/*
 * Replaces one system font with a chosen file, backing up the original first if needed, then asks
 * for a reboot. doInBackground takes params[0] as the source path and params[1] as the file name
 * under /system/fonts. If no backup exists and the system path is not a key of Strings.FONTS, a
 * first Operation on the SD card partition copies the current font into the backup folder. A
 * second Operation on the system partition then copies the new font over it. publishProgress
 * values 1 and 2 switch the dialog text through onProgressUpdate. Space figures from a failed
 * commit reach onPostExecute through two fields.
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
import com.talrolor.fontchanger.objects.Operation;

import java.io.File;

public class AdvancedSetFontTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = AdvancedSetFontTask.class.getSimpleName();

	private Context mContext;
	private Cursor mCursor;
	private ProgressDialog mProgressDialog;

	private long mSpaceAvailable;
	private long mSpaceNeeded;

	public AdvancedSetFontTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(String... params) {
		Integer result;

		if (!Functions.isExtPresent())
			result = -1;
		else {
			// The caller must pass at least two strings in this order: source path, then system
			// font name.
			String fontLocation = params[0];
			String fontName = params[1];

			Operation operation = new Operation(Operation.Partition.SDCARD);

			if (!new File("/system/fonts/" + fontName).exists()) {
				Main.mDataHelper.deleteSetFont(fontName);
				result = -2;
			} else {
				// Backs up only when no backup file exists, so later replacements keep the first
				// backup.
				File backupFontFile = new File(Functions.getPrefFontsLocation(mContext) + "/backup/" + fontName);
				if (!backupFontFile.exists()) {
					String systemFontLocation = "/system/fonts/" + fontName;

					// Fonts keyed in Strings.FONTS are not backed up; the restore tasks copy from
					// their mapped path.
					if (!Strings.FONTS.containsKey(systemFontLocation)) {
						publishProgress(1);

						operation.addOperation(Operation.Type.COPY, systemFontLocation, backupFontFile.getPath());

						try {
							operation.commit();
						} catch (NotEnoughSpaceException e) {
							Log.w(TAG, e.getMessage());

							mSpaceAvailable = e.getBytesAvailable();
							mSpaceNeeded = e.getBytesNeeded();

							return -3;
						}
					}
				}

				publishProgress(2);

				// A new Operation is needed because the first one targets the SD card partition;
				// this system copy runs whether or not a backup was made.
				operation = new Operation(Operation.Partition.SYSTEM);
				operation.addOperation(Operation.Type.COPY, fontLocation, "/system/fonts/" + fontName);

				try {
					operation.commit();
				} catch (NotEnoughSpaceException e) {
					Log.w(TAG, e.getMessage());

					mSpaceAvailable = e.getBytesAvailable();
					mSpaceNeeded = e.getBytesNeeded();

					return -3;
				}
				result = 0;
			}
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// No message is set here; onProgressUpdate sets it, and value 2 is always published before
		// the system copy.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		mCursor.requery();

		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		switch (result) {
		case -3:
			new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
			break;
		case -2:
			Toast.makeText(mContext, R.string.toastSettingFontFailed, Toast.LENGTH_LONG).show();
			break;
		case -1:
			new CardNotMountedDialog(mContext, null).show();
			break;
		default:
			Functions.reboot(mContext, null);
			break;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Only 1 (backup) and 2 (applying) are published by doInBackground.
		switch (values[0]) {
		case 1:
			mProgressDialog.setMessage(mContext.getString(R.string.progressMessageCreatingBackup));
			break;
		case 2:
			mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
			break;
		default:
			Log.w(TAG, "Unknown progress update value: " + values[0]);
			break;
		}
	}
}
