/*
 * Rescans the font folder on external storage and rebuilds both the database font table and the
 * shown list from the .ttf files there. doInBackground reads the folder from preferences, lists
 * readable .ttf files and sorts them with FontsComparator. It then clears the table and groups
 * each regular file with up to two following bold or mono variants into one Font. onProgressUpdate
 * inserts each Font into DataHelper and mFonts on the UI thread. onPostExecute maps the results 0,
 * -1 and -2 to a sorted list with a count toast, a card-not-mounted alert or a refresh-failed
 * alert.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talrolor.fontchangerlite.FontsComparator;
import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.adapters.FontAdapter;
import com.talrolor.fontchangerlite.dialogs.CardNotMountedDialog;
import com.talrolor.fontchangerlite.dialogs.FailedToRefreshFontsDialog;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.objects.Font;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BasicRefreshFontsTask extends AsyncTask<Void, Font, Integer> {
	private static final String TAG = BasicRefreshFontsTask.class.getSimpleName();

	private Context mContext;
	private FontAdapter mAdapter;
	/**
	 * The caller's list backing mAdapter. It is changed only in UI-thread callbacks, never in
	 * doInBackground.
	 */
	private List<Font> mFonts;
	private DataHelper mDataHelper;

	private ProgressDialog mProgressDialog;

	public BasicRefreshFontsTask(Context context, FontAdapter adapter, List<Font> fonts) {
		mContext = context;
		mAdapter = adapter;
		mFonts = fonts;
		mDataHelper = Main.mDataHelper;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");

		if (Functions.isExtPresent()) {
			/* Get the location where we store the fonts */
			String fontsLocation = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE)
					.getString(mContext.getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/");

			/* Create the fonts location folder if it does not exist */
			File extStorageFontsLocation = new File(fontsLocation);
			if (!extStorageFontsLocation.exists()) {
				// The result of mkdirs() is not checked. If the folder cannot be listed, listFiles
				// returns null and the sort below turns that into -2.
				extStorageFontsLocation.mkdirs();
			}

			/* Create our file filter */
			FileFilter fontFilter = new FileFilter() {
				@Override public boolean accept(File file) {
					// The extension test is case-insensitive, so both Arial.ttf and Arial.TTF are
					// accepted.
					return file.canRead() && file.isFile() && file.getName().toLowerCase().endsWith(".ttf");
				}
			};
			File[] fontFiles = extStorageFontsLocation.listFiles(fontFilter);

			/* Sorting throws a NPE if the files could not be listed or compared */
			try {
				Arrays.sort(fontFiles, new FontsComparator());
			} catch (NullPointerException nex) {
				/* Exit with "failed to refresh fonts" */
				return -2;
			}

			/* Delete all of the fonts */
			mDataHelper.open();
			mDataHelper.deleteAllFonts();
			/* An empty update clears the list on the UI thread, where the adapter reads it */
			publishProgress();

			/* Cycle through all of the fonts and feed the progress update */
			String bold = null;
			String mono = null;
			// Only the next two entries are checked for variants, so grouping relies on the sort
			// placing a regular file directly before its bold and mono files.
			for (int i = 0; i < fontFiles.length; i++) {
				/* Get name of the file */
				String name = fontFiles[i].getName().toLowerCase().replaceFirst("\\.ttf", "");

				/* Bold and mono files are picked up together with their regular file */
				if (!name.endsWith("bold") && !name.endsWith("bd") && !name.endsWith("bi") && !name.endsWith("-mono")) {
					String regular = fontFiles[i].getName();

					/* Get the name of the font */
					String fontName = Functions.getNameFromFile(regular.replaceFirst("\\.ttf", "").replaceFirst("\\.TTF", ""));

					/* Check the next two files for bold and mono versions */
					if (i + 1 < fontFiles.length) {
						String next = fontFiles[i + 1].getName().toLowerCase().replaceFirst("\\.ttf", "");
						/* A variant is skipped when the loop reaches it; other names are fonts of their own */
						if (next.contains(name)) {
							if (next.endsWith("bold") || next.endsWith("bd") || next.endsWith("bi")) {
								bold = fontFiles[i + 1].getName();
							} else if (next.endsWith("-mono")) {
								mono = fontFiles[i + 1].getName();
							}
						}
						if (i + 2 < fontFiles.length) {
							String next2 = fontFiles[i + 2].getName().toLowerCase().replace(".ttf", "");
							if (next2.contains(name)) {
								if (next2.endsWith("bold") || next2.endsWith("bd") || next2.endsWith("bi")) {
									bold = fontFiles[i + 2].getName();
								} else if (next2.endsWith("-mono")) {
									mono = fontFiles[i + 2].getName();
								}
							}
						}
					}

					/* Update progress */
					publishProgress(new Font(fontName, regular, bold, mono, fontFiles[i].getParent()));

					/* Reset our variables for reuse */
					bold = null;
					mono = null;
				}
			}
		} else {
			/* Exit with "card not mounted" */
			return -1;
		}

		/* Exit normally */
		return 0;
	}

	@Override
	protected void onProgressUpdate(Font... values) {
		super.onProgressUpdate(values);

		// An update with no Font is the clear signal sent after deleteAllFonts. Every other update
		// carries exactly one Font.
		if (values.length == 0) {
			mFonts.clear();
		} else {
			Log.d(TAG, "onProgressUpdate: " + values[0].getName());

			/* Add this font to the database */
			mDataHelper.insertFont(values[0], true);

			/* Add the font to our adapter */
			mFonts.add(values[0]);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");

		super.onPreExecute();

		mProgressDialog.setMessage(mContext.getString(R.string.progressMessageRefreshingFonts));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute: " + result);

		super.onPostExecute(result);

		/* Handle exit results */
		switch (result) {
			case 0:
				/* Sort our adapter */
				Collections.sort(mFonts);

				/* Update our list adapter */
				mAdapter.notifyDataSetChanged();

				/* Dismiss the progress dialog */
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				/* Show the total fonts found toast */
				int count = mAdapter.getCount();
				if (count == 0) {
					Toast.makeText(mContext, mContext.getString(R.string.toastFontsFoundNone), Toast.LENGTH_SHORT).show();
				} else if (count == 1) {
					Toast.makeText(mContext, mContext.getString(R.string.toastFontsFoundSingular), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, String.format(mContext.getString(R.string.toastFontsFoundPlural), count), Toast.LENGTH_SHORT).show();
				}
				break;
			case -1:
				/* Dismiss the progress dialog since the alert replaces it */
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				/* Show "Card not mounted" alert */
				new CardNotMountedDialog(mContext).show();
				break;
			case -2:
				/* Dismiss the progress dialog since the alert replaces it */
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				/* Show "Failed to refresh fonts" alert */
				new FailedToRefreshFontsDialog(mContext).show();
				break;
		}
	}
}
