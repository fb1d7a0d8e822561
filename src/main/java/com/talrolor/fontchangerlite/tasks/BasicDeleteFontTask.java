/*
 * Deletes one installed font's files in the background, then drops the font from the list adapter
 * and the database. doInBackground makes the system writable and removes the regular file plus any
 * bold or mono file under the font's location. onPostExecute runs on the UI thread and updates the
 * adapter and DataHelper only after those removals were sent.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.adapters.FontAdapter;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.objects.Font;

public class BasicDeleteFontTask extends AsyncTask<Void, Integer, Integer> {
	private Context mContext;
	private Font mFont;
	private FontAdapter mAdapter;
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;

	private ProgressDialog mProgressDialog;

	public BasicDeleteFontTask(Context context, FontAdapter adapter, Font font) {
		mContext = context;
		mAdapter = adapter;
		mFont = font;
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		/* Add RW permissions */
		mCommandLine.systemRw();
		mCommandLine.send();

		/* Erase font files from the system */
		mCommandLine.remove(mFont.getLocation() + mFont.getRegularFileName(), false);
		if (mFont.getBoldFileName() != null) {
			mCommandLine.remove(mFont.getLocation() + mFont.getBoldFileName(), false);
		}
		if (mFont.getMonoFileName() != null) {
			mCommandLine.remove(mFont.getLocation() + mFont.getMonoFileName(), false);
		}
		mCommandLine.send();

		return 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog.setMessage(String.format(mContext.getString(R.string.progressMessageDeletingFont), mFont.getName()));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		/* Remove font from the adapter and database */
		mAdapter.remove(mFont);
		mDataHelper.deleteFont(mFont);

		/* Remove our progress dialog */
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
