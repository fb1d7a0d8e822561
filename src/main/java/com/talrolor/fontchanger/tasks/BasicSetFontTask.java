/*
 * Applies one font to the system partition in the background: Font.apply queues its steps on an
 * Operation, and commit then runs them. A space shortfall is captured from NotEnoughSpaceException
 * and shown in a dialog. On success the bold preference is updated and onPostExecute calls
 * Functions.reboot.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.Font;
import com.talrolor.fontchanger.objects.Operation;

public class BasicSetFontTask extends AsyncTask<Void, Integer, Integer>
{
	private static final String TAG = BasicSetFontTask.class.getSimpleName();
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	private Font mFont;
	
	/**
	 * Filled only on the -2 path in doInBackground, and read by onPostExecute to build the space
	 * dialog.
	 */
	private long mSpaceAvailable;
	private long mSpaceNeeded;
	
	public BasicSetFontTask(Context context, Font font)
	{
		mContext = context;
		
		mFont = font;
		
		mProgressDialog = new ProgressDialog(mContext);
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		if(!Functions.isExtPresent())
		{
			return -1;
		}
		else
		{
			Operation operation = new Operation(Operation.Partition.SYSTEM);
			
			mFont.apply(mContext, operation);
			
			try
			{
				operation.commit();
			}
			catch(NotEnoughSpaceException e)
			{
				Log.w(TAG, e.getMessage());
				
				mSpaceAvailable = e.getBytesAvailable();
				mSpaceNeeded = e.getBytesNeeded();
				
				return -2;
			}
			
			// Records whether the applied font has a bold file; this runs only after a successful
			// commit.
			Functions.setPrefHasBold(mContext, !TextUtils.isEmpty(mFont.getBoldFileName()));
			
			return 0;
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		mProgressDialog.setMessage(String.format(mContext.getString(R.string.progressMessageSettingFont), mFont.getName()));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
		
		switch(result)
		{
			case -1:
				new CardNotMountedDialog(mContext, null).show();
				break;
			case -2:
				new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
				break;
			// Covers result 0, the only other value doInBackground returns.
			default:
				Functions.reboot(mContext, null);
				break;
		}
	}
}
