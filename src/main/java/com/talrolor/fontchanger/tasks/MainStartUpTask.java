/*
 * First start-up stage. It runs Main.mCommandLine.checkAll on a separate thread, polls for its
 * result with a timeout, maps the returned status to a result code, and stores a default fonts
 * location on first run. If the check passes, onPostExecute starts MainStartUpCheckTask, which
 * keeps showing the spinner started in onPreExecute. If it fails, the spinner is hidden and a
 * dialog that can't be cancelled appears, and each of its buttons finishes the activity. A warning
 * about USB debugging being off is raised mid-run through onProgressUpdate.
 */
package com.talrolor.fontchanger.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.dialogs.TurnOnUSBDebuggingDialog;
import com.talrolor.fontchanger.objects.CommandLine;

public class MainStartUpTask extends AsyncTask<Void, Integer, Integer>
{
	private static final String TAG = MainStartUpTask.class.getSimpleName();
	
	private Context mContext;
	
	/**
	 * The timeout drops both references after it interrupts the thread.
	 */
	private Thread mCheckThread;
	private Runnable mCheckRunnable;
	
	/**
	 * Written by the check thread and polled by doInBackground; null means there is no result yet.
	 */
	private CommandLine.CheckStatus mCheckStatus;
	
	public MainStartUpTask(Context context)
	{
		mContext = context;
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		// Defaults to true when the key has never been stored; the value only decides between
		// results 0 and 1.
		boolean firstRun = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getBoolean("firstRun", true);
		
		mCheckRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log.i(TAG, "Checking for SU/BB/SW status...");
				
				mCheckStatus = Main.mCommandLine.checkAll(false);
			}
		};
		
		mCheckThread = new Thread(mCheckRunnable);
		mCheckThread.start();
		
		/**
		 * Using counter to check for thread status
		 * Letting user to wait enough & then we'll interrupt that thread
		 */
		
		int checkLoopCount = 0;
		
		do
		{
			// Each pass sleeps 500 ms. Once the counter passes 30, after 31 sleeps or about 15.5
			// s, the thread is interrupted and SU_FAIL is forced, so the loop ends after one more
			// sleep with a superuser failure.
			if(checkLoopCount > 30)
			{
				Log.w(TAG, "Interrupting checking thread");
				
				mCheckThread.interrupt();
				
				mCheckThread = null;
				mCheckRunnable = null;
				mCheckStatus = CommandLine.CheckStatus.SU_FAIL;
			}
			
			try
			{
				Thread.sleep(500l);
				checkLoopCount++;
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged, and the loop keeps polling.
				Log.e(TAG, e.getMessage());
            }
		}
		while(mCheckStatus == null);
		
		Log.i(TAG, "Got back status: " + mCheckStatus);
		
		// Failures map to negative codes: -1 for superuser, -2 for busybox missing, -3 for busybox
		// unsupported, -4 for system write.
		switch(mCheckStatus)
		{
			case BB_MISSING:
				return -2;
			case BB_UNSUPORTED:
				return -3;
			case SW_FAIL:
				return -4;
			case SU_FAIL:
				return -1;
			case OK:
				if(!Functions.isUSBDebuggingEnabled(mContext) && !Functions.isPrefIgnoreUSBDebuggingDisabled(mContext))
				{
					// Asks the UI thread to show the USB debugging dialog; start-up continues
					// either way.
					publishProgress(0);
				}
				break;
			default:
				Log.w(TAG, "checkAll() returned unknown result");
		}
		
		if(firstRun)
		{
			// A location stored by an earlier setup is kept; only a missing one gets the default
			// path.
			if(mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation), null) == null)
			{
				mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString(mContext.getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/").commit();
			}
			
			return 0;
		}
		else
		{
			return 1;
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		//show progress indicator
		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		
		switch(values[0])
		{
			case 0:
				new TurnOnUSBDebuggingDialog(mContext).show();
				break;
			default:
				Log.w(TAG, "Unknown progress update value: " + values[0]);
				break;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		// Results 0 and 1 both start the next stage, which hides the spinner when it finishes.
		if(result >= 0)
		{
			switch(result)
			{
				case 1:
					new MainStartUpCheckTask(mContext).execute();
					break;
				case 0:
					new MainStartUpCheckTask(mContext).execute();
					break;
			}
		}
		else
		{
			//hide progress indicator
			((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.FALSE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// The dialog can't be cancelled, so the user leaves through a button, and each button
			// finishes the activity.
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.dialogButtonQuit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((FragmentActivity) mContext).finish();
				}
			});
			
			switch(result)
			{
				case -1:
					builder.setTitle(R.string.dialogFailedTitleSuperuser);
					builder.setMessage(R.string.dialogFailedMessageSuperuser);
					break;
				case -3:
					builder.setTitle(R.string.dialogFailedTitleBusyboxVersion);
					builder.setMessage(R.string.dialogFailedMessageBusyboxVersion);
					
					// Opens the installed busybox app if present, then its donate variant, and
					// otherwise its market page.
					if(mContext.getPackageManager().getLaunchIntentForPackage("stericson.busybox") != null)
					{
						builder.setPositiveButton(R.string.dialogButtonInstall, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage("stericson.busybox"));
								((FragmentActivity) mContext).finish();
							}
						});
					}
					else if(mContext.getPackageManager().getLaunchIntentForPackage("stericson.busybox.donate") != null)
					{
						builder.setPositiveButton(R.string.dialogButtonInstall, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage("stericson.busybox.donate"));
								((FragmentActivity) mContext).finish();
							}
						});
					}
					else
					{
						builder.setPositiveButton(R.string.dialogButtonInstall, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=stericson.busybox")));
								((FragmentActivity) mContext).finish();
							}
						});
					}
					break;
				case -2:
					builder.setTitle(R.string.dialogFailedTitleBusybox);
					builder.setMessage(R.string.dialogFailedMessageBusybox);
					
					builder.setPositiveButton(R.string.dialogButtonInstall, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=stericson.busybox")));
							((FragmentActivity) mContext).finish();
						}
					});
					break;
				// Only the Quit button is offered here, as for -1.
				case -4:
					builder.setTitle(R.string.dialogFailedTitleSyswrite);
					builder.setMessage(R.string.dialogFailedMessageSyswrite);
					break;
			}
			
			builder.create().show();
		}
	}	
}
