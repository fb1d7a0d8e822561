/*
 * Restores every replaced font listed in the cursor as one batched system-partition operation,
 * then asks for a reboot. doInBackground walks all rows and queues a COPY for each font that has a
 * non-empty set location and a source, either a Strings.FONTS entry or a backup file. Along the
 * way it deletes rows, and their backups, for fonts gone from /system/fonts. One commit applies
 * all copies, and only after it succeeds are the restored fonts' set locations cleared. Result 1
 * means nothing was queued, so onPostExecute refreshes the cursor without rebooting.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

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
import java.util.ArrayList;

public class AdvancedRestoreFontsTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = AdvancedRestoreFontsTask.class.getSimpleName();

	private Context mContext;
	private Cursor mCursor;
	private ProgressDialog mProgressDialog;

	private long mSpaceAvailable;
	private long mSpaceNeeded;

	public AdvancedRestoreFontsTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Integer result;

		if (!Functions.isExtPresent())
			result = -1;
		else {
			String backupFolder = Functions.getPrefFontsLocation(mContext) + "/backup/";
			Operation operation = new Operation(Operation.Partition.SYSTEM);
			// Names of queued fonts, kept so their rows change only after the commit succeeds; a
			// failed commit leaves them as they were.
			ArrayList<String> operationList = new ArrayList<String>();

			// Rewound because the cursor comes from the caller and may be at any position.
			mCursor.moveToFirst();

			while (!mCursor.isAfterLast()) {
				String systemFontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
				String setFontLocation = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));
				String systemFontLocation = "/system/fonts/" + systemFontName;

				if (new File(systemFontLocation).exists()) {
					// An empty set location means the font was never replaced, so it is skipped. So is
					// a font without a default copy or backup, which keeps its set location.
					if (!TextUtils.isEmpty(setFontLocation) && (Strings.FONTS.containsKey(systemFontLocation) || new File(backupFolder + systemFontName).exists())) {
						// When both exist, the Strings.FONTS source wins over the backup file.
						if (Strings.FONTS.containsKey(systemFontLocation))
							operation.addOperation(Operation.Type.COPY, Strings.FONTS.get(systemFontLocation), systemFontLocation);
						else
							operation.addOperation(Operation.Type.COPY, backupFolder + systemFontName, systemFontLocation);

						operationList.add(systemFontName);
					}
				} else {
					// Unlike the queued copies, this deletion happens at once and stays even if
					// the commit later fails.
					Main.mDataHelper.deleteSetFont(systemFontName);

					File backupFont = new File(backupFolder + systemFontName);
					if (backupFont.exists())
						backupFont.delete();
				}

				mCursor.moveToNext();
			}

			// Commit is called even with nothing queued.
			try {
				operation.commit();
			} catch (NotEnoughSpaceException e) {
				Log.w(TAG, e.getMessage());

				mSpaceAvailable = e.getBytesAvailable();
				mSpaceNeeded = e.getBytesNeeded();

				return -2;
			}

			// For example, if every row has an empty set location, the list stays empty and the
			// result is 1.
			if (operationList.size() == 0)
				result = 1;
			else {
				for (String font : operationList)
					Main.mDataHelper.setSetFont(font, "");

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

		mCursor.requery();

		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		switch (result) {
		case -2:
			new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
			break;
		case -1:
			new CardNotMountedDialog(mContext, null).show();
			break;
		// Result 1: nothing changed, so no reboot is offered.
		case 1:
			break;
		default:
			Functions.reboot(mContext, null);
			break;
		}
	}
}
