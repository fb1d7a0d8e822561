/*
 * Renames one font off the UI thread behind a progress dialog that can't be cancelled. It returns
 * -1 when external storage is absent and 0 after Font.rename runs. onPostExecute refreshes the
 * adapter and closes the dialog in both cases, and shows the card-not-mounted dialog only for -1.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.adapters.FontAdapter;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.objects.Font;

public class BasicRenameFontTask extends AsyncTask<String, Integer, Integer> {
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private FontAdapter mAdapter;
	
	private Font mFont;
	
	public BasicRenameFontTask(Context context, FontAdapter adapter, Font font)
	{
		mContext = context;
		mAdapter = adapter;
		
		mFont = font;
		
		mProgressDialog = new ProgressDialog(mContext);
	}
	
	@Override
	protected Integer doInBackground(String... params)
	{
		if(!Functions.isExtPresent())
		{
			return -1;
		}
		else
		{
			// execute() must be given the new name as its first argument; it is read here as
			// params[0].
			mFont.rename(params[0]);
			
			return 0;
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		mProgressDialog.setMessage(String.format(mContext.getString(R.string.progressMessageRenamingFont), mFont.getName()));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		mAdapter.notifyDataSetChanged();
		
		if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
		
		switch(result)
		{
			case -1:
				new CardNotMountedDialog(mContext, null).show();
				break;
		}
	}
}
