/*
 * Second start-up stage, run after MainStartUpTask. It writes device-specific preference
 * overrides, picks the device's map of system font paths to backup paths, and queues a copy for
 * each backup file that does not exist yet. When every backup is missing, it deletes the external
 * backup folder and clears all recorded set fonts before committing the copies. onPostExecute
 * hides the spinner and shows a dialog on failure; for the -1 and -2 cases, dismissing that dialog
 * finishes the activity.
 */
package com.talrolor.fontchanger.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.dialogs.BackupsCreationFailedDialog;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.dialogs.GenericErrorDialog;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.Operation;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MainStartUpCheckTask extends AsyncTask<Void, Integer, Integer>
{
	private static final String TAG = MainStartUpCheckTask.class.getSimpleName();
	
	private Context mContext;
	
	/**
	 * Error text set by doInBackground for the -2 case and shown by onPostExecute.
	 */
	private String mMessage;
	
	public MainStartUpCheckTask(Context context)
	{
		mContext = context;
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
			//some device-specific settings
			SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
			
			switch(Functions.getDeviceType())
			{
				case ANDROID_ICS:
					//set bold behaviour to no-bold (false)
					editor.putBoolean(mContext.getString(R.string.pref_boldBehaviour), false);
					break;
				case MIUI:
					//disable quickreboot and bold behaviour
					editor.putBoolean(mContext.getString(R.string.pref_quickReboot), false);
					editor.putBoolean(mContext.getString(R.string.pref_boldBehaviour), false);
					break;
				default:
					Log.i(TAG, "No special device-specific settings to be applied");
					break;
			}
			
			// commit writes synchronously, which is acceptable here because this runs off the UI
			// thread.
			editor.commit();
			
			//now we initialize default Map of fonts and backup fonts
			Map<String, String> defaultFonts;
			
			switch(Functions.getDeviceType())
			{
				case ANDROID_ICS:
					defaultFonts = Strings.FONTS_ANDROID_ICS;
					break;
				case MIUI:
					defaultFonts = Strings.FONTS_MIUI;
					break;
				case ANDROID:
					defaultFonts = Strings.FONTS_ANDROID;
					break;
				case GT540:
					defaultFonts = Strings.FONTS_GT540;
					break;
				// Any device type without a font map stops here with -2, after the preference step
				// above has already run.
				default:
					mMessage = "Unknown device type";
					Log.e(TAG, mMessage);
					return -2;
			}
			
			Operation backupOperation = new Operation(Operation.Partition.SYSTEM);
			
			Iterator<Map.Entry<String, String>> defaultFontsIter = defaultFonts.entrySet().iterator();
			
			while(defaultFontsIter.hasNext())
			{
				Map.Entry<String, String> entry = defaultFontsIter.next();
				
				String font = entry.getKey();
				String backupFont = entry.getValue();
			
				// Each entry maps a system font path (key) to its backup path (value). Only
				// missing backups are queued, so a rerun copies nothing that already exists.
				if(!new File(backupFont).exists())
				{
					backupOperation.addOperation(Operation.Type.COPY, font, backupFont);
				}
			}
			
			File backupDir = new File(Functions.getPrefFontsLocation(mContext) + "/backup/");
			
			// The queued copies equal the map size only when no backup exists at all, e.g. 3 of 3
			// missing; partly present backups skip this reset. An empty map also matches, since 0
			// equals 0.
			if(backupOperation.getNumberOfOperations() == defaultFonts.size())
			{
				if(backupDir.exists())
				{
					Log.w(TAG, "Deleting external backups on missing backups");
					
					FileUtils.deleteQuietly(backupDir);
				}
				
				//no backups exist, so clear the recorded set fonts
				DataHelper dataHelper = Main.mDataHelper;
				
				Cursor cursor = dataHelper.getSetFonts();
				
				cursor.moveToFirst();
				
				while(!cursor.isAfterLast())
				{
					String systemFontName = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
					
					// Each row keeps its system font name but loses its recorded set font.
					dataHelper.setSetFont(systemFontName, "");
					
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			try
			{
				backupOperation.commit();
			}
			catch(NotEnoughSpaceException e)
			{
				// Out of space while copying: onPostExecute shows the backup failure dialog but
				// does not finish the activity.
				return -3;
			}
			
			// Recreates the external backup folder, which the reset above may have deleted.
			backupDir.mkdirs();
			
			return 0;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(Boolean.FALSE);
		
		switch(result)
		{
			case -1:
				//we have to finish() the app once user encounters a problem, so we show a custom dismiss listener
				DialogInterface.OnDismissListener listener1 = new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						((FragmentActivity) mContext).finish();
					}
				};
				
				new CardNotMountedDialog(mContext, listener1).show();
				break;
			case -2:
				//we have to finish() the app once user encounters a problem, so we show a custom dismiss listener
				DialogInterface.OnDismissListener listener2 = new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						((FragmentActivity) mContext).finish();
					}
				};
				
				new GenericErrorDialog(mContext, mMessage, listener2).show();
				break;
			case -3:
				new BackupsCreationFailedDialog(mContext).show();
				break;
		}
	}
}
