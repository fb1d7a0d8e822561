/*
 * Runs Font.delete off the UI thread behind a non-cancelable dialog naming the font. It then
 * removes the font from the adapter and the database in onPostExecute, which runs on the UI
 * thread.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.adapters.FontAdapter;
import com.talrolor.fontchanger.objects.Font;

public class BasicDeleteFontTask extends AsyncTask<Void, Integer, Integer> {
	private Context mContext;
	private FontAdapter mAdapter;
	private Font mFont;
	private ProgressDialog mProgressDialog;

	public BasicDeleteFontTask(Context context, FontAdapter adapter, Font font) {
		mContext = context;
		mAdapter = adapter;
		mFont = font;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		mFont.delete();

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

		// doInBackground always returns 0, so the adapter and database entries are removed
		// whatever delete did.
		mAdapter.remove(mFont);
		Main.mDataHelper.deleteFont(mFont);

		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
}
