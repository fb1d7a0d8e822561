/*
 * Brings the set-fonts table in line with the files actually in /system/fonts when advanced mode
 * starts. doInBackground first drops rows whose system file is missing or a symlink, deletes their
 * backups too, and remembers the kept names in mFontMap. It then adds each remaining accepted .ttf
 * file that is not yet in the table, with an empty custom path. The context must be a
 * FragmentActivity, since it is cast to one for preferences and for the title-bar progress
 * indicator. The first-run info dialog is requested through publishProgress so it is built on the
 * UI thread.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

public class AdvancedStartUpTask extends AsyncTask<Void, Integer, Integer> {
	
	// TAG for logging
	private static final String TAG = AdvancedStartUpTask.class.getSimpleName();
	private static final String PREF_FIRSTRUN = "firstRun";
	
	private Context mContext;
	
	private Cursor mCursor;
	
	private DataHelper mDataHelper;
	
	/**
	 * Only the keys are used, as the set of file names already in the table and still valid; every
	 * value put is true.
	 */
	private HashMap<String, Boolean> mFontMap;
	
	public AdvancedStartUpTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		
		mDataHelper = Main.mDataHelper;
		
		mFontMap = new HashMap<String, Boolean>();
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");
		
		// show the advanced mode info dialog on first run
		if (((FragmentActivity) mContext).getPreferences(Context.MODE_PRIVATE).getBoolean("firstRun", true))
			publishProgress(1);
		
		// remove entries whose system font is missing or a symlink, along with their backups
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			String fontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			File dbSysFile = new File("/system/fonts/" + fontName);
			// A symlinked system font counts as missing, so its row and backup are removed.
			if (dbSysFile.exists() && !Functions.isSymlink(dbSysFile))
				mFontMap.put(fontName, true);
			else {
				mDataHelper.deleteSetFont(fontName);
				// Same backup path as the other tasks: the fonts-location preference (default
				// /sdcard/.fontchanger/), plus /backup/ and the font name.
				File backedUpFontFile = new File(mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation),  "/sdcard/.fontchanger/") + "/backup/" + fontName);
				if (backedUpFontFile.exists())
					backedUpFontFile.delete();
			}
			
			mCursor.moveToNext();
		}
		
		// add system fonts that are not in the database yet
		FileFilter fileFilter = new FileFilter() {
			// Accepts paths ending in .ttf in any letter case, but rejects symlinks and the five
			// DefaultFont files that AdvancedSetFontTask reads as backup sources for stock fonts.
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getPath();
				return (fileName.toLowerCase().endsWith(".ttf")
						&& !Functions.isSymlink(pathname)
						&& !fileName.equals("/system/fonts/DefaultFont.ttf")
						&& !fileName.equals("/system/fonts/DefaultFont-Bold.ttf")
						&& !fileName.equals("/system/fonts/DefaultFont-Mono.ttf")
						&& !fileName.equals("/system/fonts/DefaultFont-Clockopia.ttf")
						&& !fileName.equals("/system/fonts/DefaultFontFull.ttf"));
			}
		};
		// A file whose name matches a kept row is skipped and every other accepted file is added;
		// a row dropped above is not re-added, because missing files and symlinks are not listed.
		File[] installedFonts = (new File("/system/fonts/")).listFiles(fileFilter);
		for (File installedFont : installedFonts) {
			if (!mFontMap.containsKey(installedFont.getName()))
				mDataHelper.setSetFont(installedFont.getName(), "");
		}
		
		// The result is always 0; onPostExecute only logs it.
		return 0;
	}

	@Override
	protected void onPreExecute() {
		// The title-bar indicator spins from here until onPostExecute has requeried the cursor.
		Log.d(TAG, "onPreExecute");
		
		super.onPreExecute();
		
		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute: " + result);
		
		super.onPostExecute(result);
		
		// reload the list of all fonts
		mCursor.requery();
		
		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		Log.d(TAG, "onProgressUpdate: " + values[0]);
		
		super.onProgressUpdate(values);
		
		switch (values[0]) {
			case 1:
				// Shown while the firstRun preference (default true) is still set. Only Continue
				// stores false, and the dialog cannot be cancelled, so it returns on each start
				// until Continue is pressed.
				new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.dialogInfoTitle)
					.setMessage(R.string.dialogInfoMessageAdvancedMode)
					.setCancelable(false)
					.setPositiveButton(R.string.dialogButtonContinue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentActivity) mContext).getPreferences(Context.MODE_PRIVATE).edit().putBoolean("firstRun", false).commit();
						}
					}).create().show();
				break;
		}
	}
}
