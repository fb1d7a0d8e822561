/*
 * Renames a font in the background, moving its files to the new names and repointing every saved
 * font replacement that used an old file. doInBackground captures the old file names, deletes the
 * font's database row and sets the new name from params[0]. It then moves the files, rewrites
 * matching replacement rows and inserts the font again. onPostExecute refreshes the adapter and
 * closes the dialog.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.adapters.FontAdapter;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.objects.Font;

public class BasicRenameFontTask extends AsyncTask<String, Integer, Integer> {
	private Context mContext;
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;

	private Font mFont;
	private FontAdapter mAdapter;

	private ProgressDialog mProgressDialog;

	public BasicRenameFontTask(Context context, FontAdapter adapter, Font font) {
		mContext = context;
		mAdapter = adapter;
		mFont = font;
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(String... params) {
		/* Remember old names */
		String regularOld = mFont.getRegularFileName();
		String boldOld = mFont.getBoldFileName();
		String monoOld = mFont.getMonoFileName();

		/* Delete old font name from the database */
		mDataHelper.deleteFont(mFont);

		/* Change name of the font */
		mFont.setName(params[0]);

		/* Rename font files on the system */
		mCommandLine.move(mFont.getLocation() + regularOld,
				mFont.getLocation() + mFont.getRegularFileName());
		if (mFont.getBoldFileName() != null) {
			mCommandLine.move(mFont.getLocation() + boldOld,
					mFont.getLocation() + mFont.getBoldFileName());
		}
		if (mFont.getMonoFileName() != null) {
			mCommandLine.move(mFont.getLocation() + monoOld,
					mFont.getLocation() + mFont.getMonoFileName());
		}
		mCommandLine.send();

		/* Get the existing font replacements */
		Cursor cursor = mDataHelper.getSetFonts();

		/* Cycle through our cursor and make changes to old font replacements */
		cursor.moveToFirst();
		// moveToFirst on an empty cursor leaves it after the last row, so the loop body never
		// runs.
		while (!cursor.isAfterLast()) {
			/* Get the old DB entry */
			String fontId = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			String fontSetTo = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));

			/* Check the font and update the DB entry */
			if (fontSetTo.equals(mFont.getLocation() + regularOld)) {
				mDataHelper.setSetFont(fontId, mFont.getLocation() + mFont.getRegularFileName());
			} else if (fontSetTo.equals(mFont.getLocation() + boldOld)) {
				mDataHelper.setSetFont(fontId, mFont.getLocation() + mFont.getBoldFileName());
			} else if (fontSetTo.equals(mFont.getLocation() + monoOld)) {
				mDataHelper.setSetFont(fontId, mFont.getLocation() + mFont.getMonoFileName());
			}

			/* Move to the next record */
			cursor.moveToNext();
		}

		/* Close the cursor to save resources */
		cursor.close();

		/* Add this font to the database */
		mDataHelper.insertFont(mFont, false);

		return 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog.setMessage(String.format(mContext.getString(R.string.progressMessageRenamingFont), mFont.getName()));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		/* Update the list adapter */
		mAdapter.notifyDataSetChanged();

		/* Remove our progress dialog */
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
