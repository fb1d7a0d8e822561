/*
 * Runs a start-up check off the UI thread that makes sure default-named copies of the device's
 * stock fonts exist under /system/fonts, and that a backup of each one sits in a folder taken from
 * the app preferences. All shell work goes through the shared CommandLine object taken from Main.
 * Each group of calls on it is followed by send(). doInBackground picks one device branch from the
 * Functions checks. If an older package is installed, it reports that through publishProgress, and
 * onProgressUpdate turns the report into a toast and an uninstall request. It then compares file
 * lengths and returns -1 on any mismatch or 0 otherwise, and onPostExecute shows a failure dialog
 * for -1.
 */
package com.talrolor.fontchangerlite.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.dialogs.BackupsCreationFailedDialog;
import com.talrolor.fontchangerlite.objects.CommandLine;

import java.io.File;
import java.util.HashMap;

/**
 * The type parameters are the start-up flag passed to execute, the progress codes sent to
 * onProgressUpdate, and a result code of 0 or -1. The context must be a FragmentActivity, because
 * onPostExecute casts it to one.
 */
public class MainStartUpCheckTask extends AsyncTask<Boolean, Integer, Integer> {
	
	// Variables
    private Context mContext;
    /**
     * Holds whatever object the static Main.mCommandLine refers to when the task is built. A later
     * reassignment of Main.mCommandLine is not seen by a task that already exists.
     */
    private CommandLine mCommandLine;
    
    // Constructor
    public MainStartUpCheckTask(Context context) {
    	mContext = context;
    	// Main.mCommandLine must already be set here. If it is null, the first call in
    	// doInBackground throws a NullPointerException.
    	mCommandLine = Main.mCommandLine;
    }
    
	/** Progress value published when the old version is installed */
	static final int VERSION_FOUND		= 1;
    
    @Override
	protected Integer doInBackground(Boolean... params) {
    	// execute must be given exactly one non-null Boolean. With no arguments this index throws
    	// ArrayIndexOutOfBoundsException, and a null value throws NullPointerException when it is
    	// unboxed in the comparison below.
    	Boolean onCreate = params[0];
    	
    	// systemRw is requested and sent before any other file work, so every later group of
    	// mCommandLine calls comes after it.
    	mCommandLine.systemRw();
        mCommandLine.send();
        
        // The old-package migration runs only for execute(false). With execute(true), the method
        // goes straight to the backup checks.
        if (onCreate == false) {
	        // getPackageInfo throws NameNotFoundException when the package is not installed. In
	        // that case the rest of this try block is skipped and the catch lets the method carry
	        // on to the backups.
	        try {
	        	// Check whether the old version of the app is installed
	        	mContext.getPackageManager().getPackageInfo("com.mbella.fontchanger", 0);
	        	
	        	// Ask the user to uninstall the old version
	        	publishProgress(VERSION_FOUND);
	        	
	        	// In this branch, for each regular and bold pair that checkLink accepts,
	        	// FONT_LEGACY is removed first, FONT_LEGACY_DEF is moved onto FONT_ANDROID, and
	        	// that file gets mode 644 (owner read-write, everyone else read).
	        	if (Functions.isMIUI()) {
	        		if (mCommandLine.checkLink(Strings.FONT_ANDROID, Strings.FONT_LEGACY)) {
	        			mCommandLine.remove(Strings.FONT_LEGACY, false);
	        			mCommandLine.move(Strings.FONT_LEGACY_DEF, Strings.FONT_ANDROID);
	        			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID + "\n");
	        		}
	        		if (mCommandLine.checkLink(Strings.FONT_ANDROID_BOLD, Strings.FONT_LEGACY_BOLD)) {
	        			mCommandLine.remove(Strings.FONT_LEGACY_BOLD, false);
	        			mCommandLine.move(Strings.FONT_LEGACY_DEF_BOLD, Strings.FONT_ANDROID_BOLD);
	        			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_BOLD + "\n");
	        		}
	        	}
	        	else {
	        		// Unlike the isMIUI branch, FONT_LEGACY itself is moved onto FONT_ANDROID and
	        		// FONT_LEGACY_DEF becomes DefaultFont.ttf. Both files then get mode 644 in a
	        		// single chmod.
	        		if (mCommandLine.checkLink(Strings.FONT_ANDROID, Strings.FONT_LEGACY)) {
	        			mCommandLine.move(Strings.FONT_LEGACY, Strings.FONT_ANDROID);
	        			mCommandLine.move(Strings.FONT_LEGACY_DEF, "/system/fonts/DefaultFont.ttf");
	        			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID + " /system/fonts/DefaultFont.ttf\n");
	        		}
	        		if (mCommandLine.checkLink(Strings.FONT_ANDROID_BOLD, Strings.FONT_LEGACY_BOLD)) {
	        			mCommandLine.move(Strings.FONT_LEGACY_BOLD, Strings.FONT_ANDROID_BOLD);
	        			mCommandLine.move(Strings.FONT_LEGACY_DEF_BOLD, "/system/fonts/DefaultFont-Bold.ttf");
	        			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_BOLD + " /system/fonts/DefaultFont-Bold.ttf\n");
	        		}
	        	}
	        	
	        	// Sends the migration commands before the backup checks below look at the same
	        	// /system/fonts files.
	        	mCommandLine.send();
	        }
	        catch (PackageManager.NameNotFoundException e) {
	        	// Do nothing
	        }
        }
        
        // Fonts whose system copies were missing
        HashMap<String, Boolean> backupsMissing = new HashMap<String, Boolean>();
        
        // Create '/sdcard/.fontchanger/backup/'
        String backupPath = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/") + "/backup/";
        // The folder comes from the same preferences file that PreferenceManager uses by default,
        // with "/backup/" appended. For example, a stored "/mnt/fonts" gives "/mnt/fonts/backup/",
        // and the default gives "/sdcard/.fontchanger//backup/". The folder is created at once
        // through java.io.File, not through mCommandLine.
        new File(backupPath).mkdirs();
        
        // Check fonts
        if (Functions.isMIUI()) {
        	// Only the first branch whose Functions check is true runs, checked in this order. For
        	// each DefaultFont file that is absent, the stock font's path is recorded as a key,
        	// the stock font is copied both to the DefaultFont name and into the backup folder,
        	// and the copy is given mode 644.
        	if (!mCommandLine.checkLocation("/system/fonts/DefaultFont.ttf")) {
	        	backupsMissing.put(Strings.FONT_MIUI, true);
	        	mCommandLine.copy(Strings.FONT_MIUI, "/system/fonts/DefaultFont.ttf");
	        	mCommandLine.copy(Strings.FONT_MIUI, backupPath + (new File(Strings.FONT_MIUI)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Bold.ttf")) {
	        	backupsMissing.put(Strings.FONT_MIUI_BOLD, true);
	        	mCommandLine.copy(Strings.FONT_MIUI_BOLD, "/system/fonts/DefaultFont-Bold.ttf");
	        	mCommandLine.copy(Strings.FONT_MIUI_BOLD, backupPath + (new File(Strings.FONT_MIUI_BOLD)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Bold.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Clockopia.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_CLOCK, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_CLOCK, "/system/fonts/DefaultFont-Clockopia.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_CLOCK, backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Clockopia.ttf\n");
	        }
	        // Second pass: any backup still absent is filled from the DefaultFont copy, not the
	        // stock font. This covers DefaultFont files that already existed before this run, so
	        // their backups match what is currently installed under the default name.
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_MIUI)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont.ttf", backupPath + (new File(Strings.FONT_MIUI)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_MIUI_BOLD)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", backupPath + (new File(Strings.FONT_MIUI_BOLD)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName());
	        }
        }
        else if (Functions.isGT540()) {
        	// Same two passes as the branch above, plus a fourth file, DefaultFontFull.ttf, which
        	// has its own key and backup.
        	if (!mCommandLine.checkLocation("/system/fonts/DefaultFont.ttf")) {
	        	backupsMissing.put(Strings.FONT_GT540, true);
	        	mCommandLine.copy(Strings.FONT_GT540, "/system/fonts/DefaultFont.ttf");
	        	mCommandLine.copy(Strings.FONT_GT540, backupPath + (new File(Strings.FONT_GT540)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Bold.ttf")) {
	        	backupsMissing.put(Strings.FONT_GT540_BOLD, true);
	        	mCommandLine.copy(Strings.FONT_GT540_BOLD, "/system/fonts/DefaultFont-Bold.ttf");
	        	mCommandLine.copy(Strings.FONT_GT540_BOLD, backupPath + (new File(Strings.FONT_GT540_BOLD)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Bold.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Clockopia.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_CLOCK, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_CLOCK, "/system/fonts/DefaultFont-Clockopia.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_CLOCK, backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Clockopia.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFontFull.ttf")) {
	        	backupsMissing.put(Strings.FONT_GT540_FULL, true);
	        	mCommandLine.copy(Strings.FONT_GT540_FULL, "/system/fonts/DefaultFontFull.ttf");
	        	mCommandLine.copy(Strings.FONT_GT540_FULL, backupPath + (new File(Strings.FONT_GT540_FULL)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFontFull.ttf\n");
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_GT540)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont.ttf", backupPath + (new File(Strings.FONT_GT540)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_GT540_BOLD)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", backupPath + (new File(Strings.FONT_GT540_BOLD)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_GT540_FULL)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFontFull.ttf", backupPath + (new File(Strings.FONT_GT540_FULL)).getName());
	        }
        }
        else if (Functions.isAndroidICS()) {
        	// Same two passes over four files, including DefaultFont-Mono.ttf, with every stock
        	// path and key taken from the ICS constants.
        	if (!mCommandLine.checkLocation("/system/fonts/DefaultFont.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_ICS, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS, "/system/fonts/DefaultFont.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS, backupPath + (new File(Strings.FONT_ANDROID_ICS)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Bold.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_ICS_BOLD, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS_BOLD, "/system/fonts/DefaultFont-Bold.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS_BOLD, backupPath + (new File(Strings.FONT_ANDROID_ICS_BOLD)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Bold.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Mono.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_ICS_MONO, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS_MONO, "/system/fonts/DefaultFont-Mono.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS_MONO, backupPath + (new File(Strings.FONT_ANDROID_ICS_MONO)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Mono.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Clockopia.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_ICS_CLOCK, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS_CLOCK, "/system/fonts/DefaultFont-Clockopia.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_ICS_CLOCK, backupPath + (new File(Strings.FONT_ANDROID_ICS_CLOCK)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Clockopia.ttf\n");
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_ICS)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont.ttf", backupPath + (new File(Strings.FONT_ANDROID_ICS)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_ICS_BOLD)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", backupPath + (new File(Strings.FONT_ANDROID_ICS_BOLD)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_ICS_MONO)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Mono.ttf", backupPath + (new File(Strings.FONT_ANDROID_ICS_MONO)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_ICS_CLOCK)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", backupPath + (new File(Strings.FONT_ANDROID_ICS_CLOCK)).getName());
	        }
        }
        else {
        	// Fallback for devices that match none of the checks above. It runs the same two
        	// passes over four files using the generic Android constants.
        	if (!mCommandLine.checkLocation("/system/fonts/DefaultFont.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID, "/system/fonts/DefaultFont.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID, backupPath + (new File(Strings.FONT_ANDROID)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Bold.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_BOLD, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_BOLD, "/system/fonts/DefaultFont-Bold.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_BOLD, backupPath + (new File(Strings.FONT_ANDROID_BOLD)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Bold.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Mono.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_MONO, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_MONO, "/system/fonts/DefaultFont-Mono.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_MONO, backupPath +  (new File(Strings.FONT_ANDROID_MONO)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Mono.ttf\n");
	        }
	        if (!mCommandLine.checkLocation("/system/fonts/DefaultFont-Clockopia.ttf")) {
	        	backupsMissing.put(Strings.FONT_ANDROID_CLOCK, true);
	        	mCommandLine.copy(Strings.FONT_ANDROID_CLOCK, "/system/fonts/DefaultFont-Clockopia.ttf");
	        	mCommandLine.copy(Strings.FONT_ANDROID_CLOCK, backupPath +  (new File(Strings.FONT_ANDROID_CLOCK)).getName());
	        	mCommandLine.command("chmod 644 /system/fonts/DefaultFont-Clockopia.ttf\n");
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont.ttf", backupPath +  (new File(Strings.FONT_ANDROID)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_BOLD)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", backupPath +  (new File(Strings.FONT_ANDROID_BOLD)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_MONO)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Mono.ttf", backupPath +  (new File(Strings.FONT_ANDROID_MONO)).getName());
	        }
	        if (!mCommandLine.checkLocation(backupPath + (new File(Strings.FONT_ANDROID_CLOCK)).getName())) {
	        	mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", backupPath +  (new File(Strings.FONT_ANDROID_CLOCK)).getName());
	        }
        }
        
        // Sends the copies before the loop below measures the resulting files directly with
        // java.io.File.
        mCommandLine.send();
        
        // Check copied font length against the original font files
        boolean exitChecking = false;
        // For each recorded key, the stock font's length is compared with its DefaultFont copy. On
        // a mismatch the copy is removed and the failure is flagged. For example, a 120000-byte
        // stock font against a 0-byte copy triggers both. File.length() is 0 for a path that does
        // not exist. Keys that match no case in the active branch are skipped.
        for (String fontName : backupsMissing.keySet()) {
        	// The Functions checks are repeated in the same order as in the copy step, so each key
        	// is matched against the branch that recorded it.
        	if (Functions.isMIUI()) {
        		if (fontName.equals(Strings.FONT_MIUI)) {
        			if (new File(Strings.FONT_MIUI).length() != new File("/system/fonts/DefaultFont.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_MIUI_BOLD)) {
        			if (new File(Strings.FONT_MIUI_BOLD).length() != new File("/system/fonts/DefaultFont-Bold.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Bold.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_ANDROID_CLOCK)) {
        			if (new File(Strings.FONT_ANDROID_CLOCK).length() != new File("/system/fonts/DefaultFont-Clockopia.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Clockopia.ttf", false);
        			}
        		}
        	}
        	else if (Functions.isGT540()) {
        		if (fontName.equals(Strings.FONT_GT540)) {
        			if (new File(Strings.FONT_GT540).length() != new File("/system/fonts/DefaultFont.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_GT540_BOLD)) {
        			if (new File(Strings.FONT_GT540_BOLD).length() != new File("/system/fonts/DefaultFont-Bold.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Bold.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_ANDROID_CLOCK)) {
        			if (new File(Strings.FONT_ANDROID_CLOCK).length() != new File("/system/fonts/DefaultFont-Clockopia.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Clockopia.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_GT540_FULL)) {
        			if (new File(Strings.FONT_GT540_FULL).length() != new File("/system/fonts/DefaultFontFull.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFontFull.ttf", false);
        			}
        		}
        	}
        	else {
        		// ICS records Roboto for the regular and bold fonts and shares the mono and clock keys.
        		if (fontName.equals(Strings.FONT_ANDROID) || fontName.equals(Strings.FONT_ANDROID_ICS)) {
        			// Measures new File(fontName) because the key may be either constant.
        			// Whichever one was recorded is the file compared with the copy.
        			if (new File(fontName).length() != new File("/system/fonts/DefaultFont.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_ANDROID_BOLD) || fontName.equals(Strings.FONT_ANDROID_ICS_BOLD)) {
        			if (new File(fontName).length() != new File("/system/fonts/DefaultFont-Bold.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Bold.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_ANDROID_CLOCK)) {
        			if (new File(Strings.FONT_ANDROID_CLOCK).length() != new File("/system/fonts/DefaultFont-Clockopia.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Clockopia.ttf", false);
        			}
        		}
        		else if (fontName.equals(Strings.FONT_ANDROID_MONO)) {
        			if (new File(Strings.FONT_ANDROID_MONO).length() != new File("/system/fonts/DefaultFont-Mono.ttf").length()) {
        				exitChecking = true;
        				mCommandLine.remove("/system/fonts/DefaultFont-Mono.ttf", false);
        			}
        		}
        	}
        }
        // The loop does not stop at the first mismatch, so every bad copy has been queued for
        // removal. send() applies those removals, and returning -1 skips the pruning below.
        if (exitChecking) {
        	mCommandLine.send();
        	return -1;
        }
        else {
        	// Pruning happens only when three or more fonts were recorded. For example, with two
        	// keys the backup folder is left untouched.
        	if (backupsMissing.size() >= 3) {
        		File[] files = new File(backupPath).listFiles();
        		// The backup folder may be unreadable or missing
        		if (files != null) {
			        for (File file : files) {
			        	// A backup file survives only if "/system/fonts/" followed by its file
			        	// name is one of the recorded keys. Every other file in the folder is
			        	// deleted.
			        	if (!backupsMissing.containsKey("/system/fonts/" + file.getName())) {
			        		file.delete();
			        	}
			        }
        		}
        	}
        }
        
        // Return
    	return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the UI thread once doInBackground returns. The cast on the next line throws
		// ClassCastException if the context is not a FragmentActivity.
		super.onPostExecute(result);
		
		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(false);
		
		// Only -1 is negative, so only a length mismatch opens the dialog. A result of 0 leaves
		// the screen unchanged apart from the progress indicator, which is hidden for both
		// results.
		if (result.intValue() < 0) {
			// Tell the user that the backups could not be created
			new BackupsCreationFailedDialog(mContext).show();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
		// Runs on the UI thread for each publishProgress call. VERSION_FOUND is the only code
		// handled here, and any other value is ignored.
		switch (values[0]) {
		case VERSION_FOUND:
			Toast.makeText(mContext, R.string.toastOldVersionFound, Toast.LENGTH_LONG).show();
			// ACTION_DELETE with a "package:" URI asks the system to show its uninstall prompt.
			// publishProgress does not block, so doInBackground keeps working on the backups while
			// the prompt is shown.
			mContext.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.mbella.fontchanger")));
			break;
		}
	}
}
