/*
 * Restores every font row that records a custom font by copying each from the backup folder over
 * its /system/fonts file, and then reboots. doInBackground walks the whole cursor from the first
 * row, so the caller's cursor position changes. The copy and chmod commands for all rows are
 * issued before a single send() at the end. Once external storage is present the result is
 * RETURN_FINE even if no row was restored, so onPostExecute still requeries, hides the dialog and
 * reboots.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.dialogs.CardNotMountedDialog;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;

public class AdvancedRestoreFontsTask extends AsyncTask<Void, Integer, Integer> {
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	private Cursor mCursor;
	
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;
	
	private static final int RETURN_FINE = 0;
	private static final int RETURN_CARD_NOT_MOUNTED = -1;
	
	public AdvancedRestoreFontsTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;
		
		mProgressDialog = new ProgressDialog(mContext);
	}
	
	/**
	 * Same quoting as the single-font task: the argument goes inside single quotes and each '
	 * becomes '\''.
	 */
	private static String shellQuote(String argument) {
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		if (!Functions.isExtPresent()) {
			return RETURN_CARD_NOT_MOUNTED;
		} else {
			// Built once per run; with the default preference this is
			// /sdcard/.fontchanger//backup/.
			String backupFolder = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation),  "/sdcard/.fontchanger/") + "/backup/";
			
			mCommandLine.systemRw();
			mCommandLine.send();
			
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				// restore loop
				String fontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
				// Rows whose third column is the empty string hold the stock font and are skipped;
				// AdvancedSetFontTask stores the source path there and the restore tasks store "".
				if (!(mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]))).equals("")) {
					// Both files must exist; a row missing either is left unchanged and skipped
					// silently, unlike the single-font task, which deletes a row whose system file
					// is missing.
					if ((new File(backupFolder + fontName)).exists() && (new File("/system/fonts/" + fontName)).exists()) {
						mCommandLine.copy(backupFolder + fontName, "/system/fonts/" + fontName);
						mCommandLine.command("chmod 644 " + shellQuote("/system/fonts/" + fontName) + "\n");
						
						mDataHelper.setSetFont(fontName, "");
					}
				}
				
				mCursor.moveToNext();
			}
			
			mCommandLine.send();
		}
		
		return RETURN_FINE;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// create a progress dialog
		mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		switch (result) {
			case RETURN_FINE:
				// reload the list of all fonts
				mCursor.requery();
				
				// hide the progress dialog
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				
				Functions.reboot(mContext, mCommandLine, Functions.isPrefQuickReboot(mContext));
				break;
			// This path only dismisses the dialog; the cursor is not requeried because no row was
			// touched.
			case RETURN_CARD_NOT_MOUNTED:
				// hide the progress dialog
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				
				new CardNotMountedDialog(mContext).show();
				break;
		}
	}
}
