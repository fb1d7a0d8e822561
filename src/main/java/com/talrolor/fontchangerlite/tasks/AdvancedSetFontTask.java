/*
 * Replaces one system font with a file the user chose, backs up the original first if no backup
 * exists yet, and then reboots. execute takes two strings: the full path of the new font file and
 * the file name it replaces under /system/fonts. doInBackground runs a space check, confirms the
 * target exists, backs up the original, copies the new file in, sets mode 644 and records the
 * source path in the database. It publishes progress 1 and 2 so onProgressUpdate can switch the
 * dialog message. It also leaves mSpaceAvailable and mSpaceNeeded set for onPostExecute when the
 * space check fails.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.dialogs.CardNotMountedDialog;
import com.talrolor.fontchangerlite.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;

public class AdvancedSetFontTask extends AsyncTask<String, Integer, Integer> {
	
	private Context mContext;
	private ProgressDialog mProgressDialog;
	
	private Cursor mCursor;
	
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;
	
	private static final int RETURN_CARD_NOT_MOUNTED = -1;
	private static final int RETURN_SPACE_CHECK_FAILED = -2;
	private static final int RETURN_SETTING_FONT_FAILED = -3;
	private static final int RETURN_FINE = 0;
	
	/**
	 * Filled only when the space check fails, from elements 1 and 2 of the canApplyFont result,
	 * and read on the UI thread in onPostExecute.
	 */
	private int mSpaceAvailable;
	private int mSpaceNeeded;
	
	public AdvancedSetFontTask(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;
		
		mProgressDialog = new ProgressDialog(mContext);
		
		mSpaceAvailable = 0;
		mSpaceNeeded = 0;
	}
	
	/**
	 * Single-quotes the argument for the shell and replaces each ' with '\''; for example it's.ttf
	 * becomes 'it'\''s.ttf'.
	 */
	private static String shellQuote(String argument) {
		return "'" + argument.replace("'", "'\\''") + "'";
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		if (!Functions.isExtPresent()) {
			return RETURN_CARD_NOT_MOUNTED;
		} else {
			String pathToFile = params[0];
			String fileName = params[1];
			
			// make the system writable
			mCommandLine.systemRw();
			// The systemRw command is sent before the space check and before any file under
			// /system/fonts is read or written.
			mCommandLine.send();
			
			// perform the space check
			Object[] canApplyResult = Functions.canApplyFont(pathToFile, fileName);
			// canApplyFont returns an array whose element 0 is a Boolean verdict and whose
			// elements 1 and 2 are Integers for available and needed space; both are kept so the
			// dialog can show them.
			if (!((Boolean) canApplyResult[0])) {
				mSpaceAvailable = (Integer) canApplyResult[1];
				mSpaceNeeded = (Integer) canApplyResult[2];
				return RETURN_SPACE_CHECK_FAILED;
			}
			
			// Only an existing system font can be replaced; a row naming a missing file is removed
			// and the task fails.
			if (!(new File("/system/fonts/" + fileName).exists())) {
				mDataHelper.deleteSetFont(fileName);
				return RETURN_SETTING_FONT_FAILED;
			} else {
				// backup the font (if a backup does not exist yet)
				File backedUpFile =  new File(mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation),  "/sdcard/.fontchanger/") + "/backup/" + fileName);
				// The backup is made only once, so setting a font over one that was already
				// replaced keeps the first backup instead of overwriting it with the custom font.
				if (!backedUpFile.exists()) {
					publishProgress(1);
					
					// the font has not been backed up yet
					String destination = null;
					// Despite its name, destination is the copy source for the backup: for the
					// clock font and for device-specific default fonts, the original is read from
					// a DefaultFont*.ttf file instead of the file being replaced. The clock check
					// runs on every device; the MIUI, GT540 and ICS branches are tried in that
					// order, and the last branch covers any other build.
					if (fileName.equals((new File(Strings.FONT_ANDROID_CLOCK)).getName())) {
						destination = "/system/fonts/DefaultFont-Clockopia.ttf";
					} else {
						if (Functions.isMIUI()) {
							if (fileName.equals((new File(Strings.FONT_MIUI)).getName()))
								destination = "/system/fonts/DefaultFont.ttf";
							else if (fileName.equals((new File(Strings.FONT_MIUI_BOLD)).getName()))
								destination = "/system/fonts/DefaultFont-Bold.ttf";
						} else if (Functions.isGT540()) {
							if (fileName.equals((new File(Strings.FONT_GT540)).getName()))
								destination = "/system/fonts/DefaultFont.ttf";
							else if (fileName.equals((new File(Strings.FONT_GT540_BOLD)).getName()))
								destination = "/system/fonts/DefaultFont-Bold.ttf";
							else if (fileName.equals((new File(Strings.FONT_GT540_FULL)).getName()))
								destination = "/system/fonts/DefaultFontFull.ttf";
						} else if (Functions.isAndroidICS()) {
							if (fileName.equals((new File(Strings.FONT_ANDROID_ICS)).getName()))
								destination = "/system/fonts/DefaultFont.ttf";
							else if (fileName.equals((new File(Strings.FONT_ANDROID_ICS_BOLD)).getName()))
								destination = "/system/fonts/DefaultFont-Bold.ttf";
							else if (fileName.equals((new File(Strings.FONT_ANDROID_ICS_MONO)).getName()))
								destination = "/system/fonts/DefaultFont-Mono.ttf";
						} else {
							if (fileName.equals((new File(Strings.FONT_ANDROID)).getName()))
								destination = "/system/fonts/DefaultFont.ttf";
							else if (fileName.equals((new File(Strings.FONT_ANDROID_BOLD).getName())))
								destination = "/system/fonts/DefaultFont-Bold.ttf";
							else if (fileName.equals((new File(Strings.FONT_ANDROID_MONO).getName())))
								destination = "/system/fonts/DefaultFont-Mono.ttf";
						}
					}
					// A font not matched above is backed up from its own path under /system/fonts.
					if (destination == null)
						destination = "/system/fonts/" + fileName;
					
					mCommandLine.copy(destination, backedUpFile.getPath());
					mCommandLine.send();
				}
				
				// set the font
				publishProgress(2);
				// copy is given the raw paths, while chmod gets the quoted path.
				mCommandLine.copy(pathToFile, "/system/fonts/" + fileName);
				mCommandLine.command("chmod 644 " + shellQuote("/system/fonts/" + fileName) + "\n");
				mCommandLine.send();
				
				// Storing the non-empty source path marks the row as customised, which
				// AdvancedRestoreFontsTask checks before restoring it.
				mDataHelper.setSetFont(fileName, pathToFile);
				
				return RETURN_FINE;
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// show the progress dialog
		mProgressDialog.setCancelable(false);
		// The dialog is shown without a message; one is set only when doInBackground publishes
		// progress, so an early failure shows an empty dialog briefly.
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		// reload the list of all fonts
		mCursor.requery();
		
		// hide the progress dialog
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		// Each result is reported after the dialog is hidden; only RETURN_FINE triggers the
		// reboot, with quick reboot taken from preferences.
		switch (result) {
			case RETURN_CARD_NOT_MOUNTED:
				new CardNotMountedDialog(mContext).show();
				break;
				
			case RETURN_SPACE_CHECK_FAILED:
				new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
				break;
				
			case RETURN_SETTING_FONT_FAILED:
				Toast.makeText(mContext, R.string.toastSettingFontFailed, Toast.LENGTH_LONG).show();
				break;
				
			case RETURN_FINE:
				Functions.reboot(mContext, mCommandLine, Functions.isPrefQuickReboot(mContext));
				break;
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		// Value 1 is published only when a backup is about to be made; value 2 always comes just
		// before the new font is copied in.
		switch (values[0]) {
			case 1: // the file is being backed up
				mProgressDialog.setMessage(mContext.getString(R.string.progressMessageCreatingBackup));
				break;
				
			case 2: // the changes are being applied
				mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
				break;
		}
	}
}
