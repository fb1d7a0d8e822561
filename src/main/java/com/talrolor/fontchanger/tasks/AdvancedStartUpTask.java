/*
 * Syncs the set-fonts table with /system/fonts and shows a one-time notice on the first
 * advanced-mode run. doInBackground first deletes rows, and their backups, whose system font is
 * missing, is a symlink or has a path listed as a value in Strings.FONTS. Rows that remain go into
 * fontMap. It then adds a row with an empty set location for each non-symlink .ttf file not listed
 * in Strings.FONTS and not in fontMap. mContext is cast to FragmentActivity for preferences and
 * the title-bar progress indicator, so it must be one.
 */
package com.talrolor.fontchanger.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.objects.DataHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class AdvancedStartUpTask extends AsyncTask<Void, Integer, Integer> {
	private static final String PREF_FIRSTRUN = "firstRun";

	private Context mContext;
	private Cursor mCursor;

	public AdvancedStartUpTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Keys are the names of rows that were kept; only containsKey is used below, so the stored
		// flags are not read.
		HashMap<String, Boolean> fontMap = new HashMap<String, Boolean>();
		DataHelper dataHelper = Main.mDataHelper;
		// Defaults to true until the dialog's Continue button stores false.
		boolean firstRun = ((FragmentActivity) mContext).getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_FIRSTRUN, true);

		// Shows the notice on the UI thread; the scan below continues without waiting for it.
		if (firstRun)
			publishProgress(1);

		Cursor cursor = dataHelper.getSetFonts();

		while (cursor.moveToNext()) {
			String fontName = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			String setTo = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));

			File dbSysFile = new File("/system/fonts/" + fontName);

			try {
				if (!dbSysFile.exists() || FileUtils.isSymlink(dbSysFile) || Strings.FONTS.containsValue(dbSysFile.getPath())) {
					dataHelper.deleteSetFont(fontName);

					File backedUpFontFile = new File(Functions.getPrefFontsLocation(mContext) + "/backup/" + fontName);
					if (backedUpFontFile.exists())
						backedUpFontFile.delete();
				} else
					fontMap.put(fontName, TextUtils.isEmpty(setTo));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		// Matches .ttf case-insensitively, so "Font.TTF" is accepted too.
		File[] files = new File("/system/fonts/").listFiles(new FileFilter() {

			public boolean accept(File pathname) {
				boolean accept = false;
				String path = pathname.getPath();

				try {
					if (path.toLowerCase().endsWith(".ttf") && !FileUtils.isSymlink(pathname) && !Strings.FONTS.containsValue(path))
						accept = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				return accept;
			}

		});

		for (File file : files) {
			// Fonts not yet tracked get an empty set location, the same value that marks a font as
			// not replaced.
			if (!fontMap.containsKey(file.getName()))
				dataHelper.setSetFont(file.getName(), "");
		}

		return 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		mCursor.requery();

		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		switch (values[0]) {
		case 1:
			AlertDialog dialog = new AlertDialog.Builder(mContext)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.dialogInfoTitle)
			.setMessage(R.string.dialogInfoMessageAdvancedMode)
			.setCancelable(false)
			.setPositiveButton(R.string.dialogButtonContinue, new DialogInterface.OnClickListener() {

				// The flag is cleared only here; the dialog cannot be cancelled.
				public void onClick(DialogInterface dialog, int which) {
					((FragmentActivity) mContext).getPreferences(Context.MODE_PRIVATE).edit().putBoolean(PREF_FIRSTRUN, false).commit();
				}

			}).create();
			dialog.show();
			break;
		default:
			break;
		}
	}
}
