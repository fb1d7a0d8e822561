/*
 * Restores one font row from the app's backup folder into /system/fonts, then reboots on success.
 * doInBackground reads the font name from the cursor's current row, so the caller must position
 * the cursor on that row first. mCommandLine and mDataHelper come from static fields on Main.
 * onPreExecute shows a non-cancelable dialog, and onPostExecute requeries the cursor, hides the
 * dialog and acts on the result code.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.dialogs.CardNotMountedDialog;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;

public class AdvancedRestoreFontTask extends AsyncTask<Void, Integer, Integer> {
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	private Cursor mCursor;
	
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;
	
	private static final int RETURN_CARD_NOT_MOUNTED = -1;
	private static final int RETURN_RESTORING_FONT_FAILED = -2;
	private static final int RETURN_FINE = 0;
	
	public AdvancedRestoreFontTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;
		
		mProgressDialog = new ProgressDialog(mContext);
	}
	
	/**
	 * Wraps the argument in single quotes for a POSIX shell and turns each embedded ' into '\''
	 * (close quote, escaped quote, reopen); for example a'b.ttf becomes 'a'\''b.ttf'.
	 */
	private static String shellQuote(String argument) {
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		if (!Functions.isExtPresent()) {
			return RETURN_CARD_NOT_MOUNTED;
		} else {
			// restore the font
			String fontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			// The backup path is the fonts-location preference plus /backup/ and the font name,
			// with /sdcard/.fontchanger/ as the default; a default setup gives
			// /sdcard/.fontchanger//backup/X.ttf.
			File backedUpFile = new File(mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation),  "/sdcard/.fontchanger/") + "/backup/" + fontName);
			
			mCommandLine.systemRw();
			mCommandLine.send();
			
			// A row whose system file is gone is dropped from the database, while a missing backup
			// fails without touching the row.
			if (!(new File("/system/fonts/" + fontName).exists())) {
				mDataHelper.deleteSetFont(fontName);
				return RETURN_RESTORING_FONT_FAILED;
			} else {
				if (!backedUpFile.exists())
					return RETURN_RESTORING_FONT_FAILED;
				
				mCommandLine.copy(backedUpFile.getPath(), "/system/fonts/" + fontName);
				mCommandLine.command("chmod 644 " + shellQuote("/system/fonts/" + fontName) + "\n");
				mCommandLine.send();
				
				// An empty second value marks the row as holding no custom font, which is what
				// AdvancedRestoreFontsTask tests before restoring a row.
				mDataHelper.setSetFont(fontName, "");
				
				return RETURN_FINE;
			}
		}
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
		
		// reload the list of set fonts
		mCursor.requery();
		
		// hide the progress dialog
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		// The cursor is requeried above for every result so a deleted row leaves the list; only
		// RETURN_FINE reboots, with quick reboot taken from preferences.
		switch (result) {
			case RETURN_CARD_NOT_MOUNTED:
				new CardNotMountedDialog(mContext).show();
				break;
				
			case RETURN_RESTORING_FONT_FAILED:
				Toast.makeText(mContext, R.string.toastRestoringFontFailed, Toast.LENGTH_LONG).show();
				break;
				
			case RETURN_FINE:
				Functions.reboot(mContext, mCommandLine, Functions.isPrefQuickReboot(mContext));
				break;
		}
	}
}
