/*
 * Rescans the preferred fonts folder for readable .ttf files on a background thread, then rebuilds
 * both the stored font records and the caller's list that the adapter shows. doInBackground sorts
 * the files and groups each regular file with any bold or mono variants among the next two
 * entries. Each resulting Font goes to onProgressUpdate, which runs on the UI thread and does the
 * database insert, the list add and the adapter refresh. onPostExecute turns the result code into
 * an error dialog or a toast giving the count of fonts found.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talrolor.fontchanger.FontsComparator;
import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.adapters.FontAdapter;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.dialogs.FailedToRefreshFontsDialog;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.Font;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BasicRefreshFontsTask extends AsyncTask<Void, Font, Integer>
{
	private static final String TAG = BasicRefreshFontsTask.class.getSimpleName();
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private DataHelper mDataHelper;
	private FontAdapter mAdapter;
	
	/**
	 * List owned by the caller and backed by mAdapter; this task changes it only on the UI thread,
	 * in onProgressUpdate and onPostExecute.
	 */
	private List<Font> mFonts;
	
	public BasicRefreshFontsTask(Context context, FontAdapter adapter, List<Font> fonts)
	{
		mContext = context;
		mAdapter = adapter;
		mFonts = fonts;
		
		mDataHelper = Main.mDataHelper;
		
		mProgressDialog = new ProgressDialog(mContext);
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		// Result codes read by onPostExecute: -1 means no external storage, -2 means the folder
		// could not be listed, and 0 means the scan finished.
		if(!Functions.isExtPresent())
		{
			return -1;
		}
		else
		{
			File dir = new File(Functions.getPrefFontsLocation(mContext));
			
			if(!dir.exists()) dir.mkdirs();
			
			FileFilter filter = new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.canRead() && pathname.isFile() && pathname.getName().toLowerCase().endsWith(".ttf");
				}
			};
			
			File[] files = dir.listFiles(filter);
			
			try
			{
				// listFiles returns null when the folder can't be listed, and sorting that null
				// throws; the task reports this as -2 before the stored fonts are touched.
				Arrays.sort(files, new FontsComparator());
			}
			catch(NullPointerException e)
			{
				return -2;
			}
			
			String firstName, secondName, thirdName;
			String fontName, fontRegular, fontBold = null, fontMono = null;
			
			// Stored fonts and the list are wiped before the rescan: the list by an empty update on
			// the UI thread, where the adapter reads it. Entries are re-added one by one through
			// onProgressUpdate.
			mDataHelper.open();
			mDataHelper.deleteAllFonts();
			publishProgress();
			
			// a regular file is grouped with the following bold/mono variants that contain its name
			for(int i = 0; i < files.length; i++)
			{
				firstName = files[i].getName().toLowerCase().replaceFirst("\\.ttf", "");
				
				// Variant files are never listed as fonts of their own; they are attached to their
				// regular file instead.
				if(firstName.endsWith("bold") || firstName.endsWith("bd") || firstName.endsWith("bi")
						|| firstName.endsWith("-mono")) continue;
				
				fontRegular = files[i].getName();
				fontName = Functions.getNameFromFile(fontRegular.replaceFirst("\\.ttf", "").replaceFirst("\\.TTF", ""));
				
				// Only the next two sorted files are checked, so a variant is found only when the
				// sort places it right after its regular file. Example: Droid.ttf, DroidBold.ttf
				// and Droid-Mono.ttf give firstName "droid", second "droidbold" (bold) and third
				// "droid-mono" (mono), which makes one Font with all three files.
				if(i + 1 < files.length)
				{
					secondName = files[i + 1].getName().toLowerCase().replaceFirst("\\.ttf", "");
					
					// A variant is stored with the regular file and skipped above when the loop
					// reaches it; any other name containing the regular name is a font of its own.
					if(secondName.contains(firstName))
					{
						if(secondName.endsWith("bold") || secondName.endsWith("bd") || secondName.endsWith("bi"))
						{
							fontBold = files[i + 1].getName();
						}
						else if(secondName.endsWith("-mono"))
						{
							fontMono = files[i + 1].getName();
						}
					}
					
					if(i + 2 < files.length)
					{
						thirdName = files[i + 2].getName().toLowerCase().replace(".ttf", "");
						
						if(thirdName.contains(firstName))
						{
							if(thirdName.endsWith("bold") || thirdName.endsWith("bd") || thirdName.endsWith("bi"))
							{
								fontBold = files[i + 2].getName();
							}
							else if(thirdName.endsWith("-mono"))
							{
								fontMono = files[i + 2].getName();
							}
						}
					}
				}
				
				// Each regular file yields one Font that carries its folder path; publishing it
				// hands the record to the UI thread.
				publishProgress(new Font(fontName, fontRegular, fontBold, fontMono, files[i].getParent()));
				
				// Cleared so that the next regular file does not inherit this one's variants.
				fontBold = null;
				fontMono = null;
			}
			
			return 0;
		}
	}
	
	@Override
	protected void onProgressUpdate(Font... values)
	{
		super.onProgressUpdate(values);
		
		// A call with no arguments, like the bare publishProgress() in doInBackground, is the
		// signal to clear the list.
		if(values.length == 0)
			mFonts.clear();
		else
		{
			mDataHelper.insertFont(values[0], true);
			mFonts.add(values[0]);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		mProgressDialog.setMessage(mContext.getString(R.string.progressMessageRefreshingFonts));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		switch(result)
		{
			case -1:
				if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
				
				new CardNotMountedDialog(mContext, null).show();
				break;
			case -2:
				if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
				
				new FailedToRefreshFontsDialog(mContext).show();
				break;
			case 0:
				// Entries arrive in file order; this reorders the list by Font's own ordering
				// before the count is shown.
				Collections.sort(mFonts);
                mAdapter.notifyDataSetChanged();
                
                // A failure to dismiss is only logged, so the count toast below still appears.
                try
                {
                	if(mProgressDialog.isShowing()) mProgressDialog.dismiss();
                }
                catch(Exception e)
            	{
            		Log.w(TAG, e.getMessage() != null ? e.getMessage() : "Exception when closing dialog");
            	}
                
                // The toast depends on the adapter count: 0 gives the none text, 1 the singular
                // text, and anything else the plural text formatted with the number, e.g. 5.
                final int count = mAdapter.getCount();
                
                if(count == 0)
                {
                	Toast.makeText(mContext, mContext.getString(R.string.toastFontsFoundNone), Toast.LENGTH_SHORT).show();
                }
                else if(count == 1)
                {
                	Toast.makeText(mContext, mContext.getString(R.string.toastFontsFoundSingular), Toast.LENGTH_SHORT).show();
                }
                else
                {
                	Toast.makeText(mContext, String.format(mContext.getString(R.string.toastFontsFoundPlural), count), Toast.LENGTH_SHORT).show();
                }
				break;
		}
	}
}
