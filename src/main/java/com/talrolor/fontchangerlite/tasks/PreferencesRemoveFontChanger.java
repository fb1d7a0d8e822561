/*
 * Undoes the app's system changes before uninstalling it. doInBackground restores each replaced
 * font from the backup folder and moves the DefaultFont* copies back over the platform's font
 * names. It then deletes the backup folder, resets the screen density if a default was stored, and
 * saves a removed flag. publishProgress 1 and 2 switch the dialog message between the two phases.
 * onPostExecute opens the system uninstall screen and finishes the activity, so mContext must be
 * an Activity.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;

public class PreferencesRemoveFontChanger extends AsyncTask<Void, Integer, Integer> {

    private Context mContext;

    private DataHelper mDataHelper;
    private CommandLine mCommandLine;

    private ProgressDialog mProgressDialog;

    public PreferencesRemoveFontChanger(Context context) {
        mContext = context;

        mDataHelper = Main.mDataHelper;
        mCommandLine = Main.mCommandLine;

        mProgressDialog = new ProgressDialog(mContext);
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        // publish progress update - 1
        publishProgress(1);

        // make /system writable
        mCommandLine.systemRw();
        mCommandLine.send();

        // reset all fonts to backup
        Cursor cursor = mDataHelper.getSetFonts();
        // Reads the default shared preferences file (package name + "_preferences"). With the
        // default value this gives "/sdcard/.fontchanger//backup/"; the doubled slash still
        // resolves to the same folder.
        String backupDirectory = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/") + "/backup/";
        String setFont = "";

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            // Column 1 is a bare file name. It is used as the name of both the backup file and the
            // /system/fonts file.
            setFont = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));

            // we can reset only those, which we have changed - we can know it only by the set font column
            if (!cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])).equals("")) {
                // backup font exists?
                if ((new File(backupDirectory + setFont).exists()) && (new File("/system/fonts/" + setFont).exists())) {
                    mCommandLine.copy(backupDirectory + setFont, "/system/fonts/" + setFont);
                    mCommandLine.command("chmod 644 /system/fonts/" + setFont + "\n");
                    // Clearing the stored path marks the font as restored.
                    mDataHelper.setSetFont(setFont, "");
                }
            }

            cursor.moveToNext();
        }

        cursor.close();

        // restore default fonts for selected device
        if (Functions.isMIUI()) {
            // The DefaultFont* files are the stock copies the other tasks restore from. Moving
            // them back puts the originals in place and removes the copies.
            mCommandLine.move("/system/fonts/DefaultFont.ttf", Strings.FONT_MIUI);
            mCommandLine.move("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_MIUI_BOLD);
            mCommandLine.move("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);

            mCommandLine.command("chmod 644 " + Strings.FONT_MIUI + " " + Strings.FONT_MIUI_BOLD + " "
                    + Strings.FONT_ANDROID_CLOCK + "\n");
        } else if (Functions.isGT540()) {
            mCommandLine.move("/system/fonts/DefaultFont.ttf", Strings.FONT_GT540);
            mCommandLine.move("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_GT540_BOLD);
            mCommandLine.move("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
            // GT540 also keeps a "Full" font variant, restored the same way.
            mCommandLine.move("/system/fonts/DefaultFontFull.ttf", Strings.FONT_GT540_FULL);

            mCommandLine.command("chmod 644 " + Strings.FONT_GT540 + " " + Strings.FONT_GT540_BOLD + " "
                    + Strings.FONT_ANDROID_CLOCK + " " + Strings.FONT_GT540_FULL + "\n");
        } else if (Functions.isAndroidICS()) {
            mCommandLine.move("/system/fonts/DefaultFont.ttf", Strings.FONT_ANDROID_ICS);
            mCommandLine.move("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_ICS_BOLD);
            mCommandLine.move("/system/fonts/DefaultFont-Mono.ttf", Strings.FONT_ANDROID_ICS_MONO);
            mCommandLine.move("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_ICS_CLOCK);

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_ICS + " " + Strings.FONT_ANDROID_ICS_BOLD + " "
                    + Strings.FONT_ANDROID_ICS_MONO + " " + Strings.FONT_ANDROID_ICS_CLOCK + "\n");
        } else {
            mCommandLine.move("/system/fonts/DefaultFont.ttf", Strings.FONT_ANDROID);
            mCommandLine.move("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_BOLD);
            mCommandLine.move("/system/fonts/DefaultFont-Mono.ttf", Strings.FONT_ANDROID_MONO);
            mCommandLine.move("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID + " " + Strings.FONT_ANDROID_BOLD + " "
                    + Strings.FONT_ANDROID_MONO + " " + Strings.FONT_ANDROID_CLOCK + "\n");
        }

        // Sends the restores and moves before the backup folder is deleted. That order matters:
        // the copies read from that folder.
        mCommandLine.send();

        // backup folder is no longer needed, delete it
        mCommandLine.remove(backupDirectory, true);
        mCommandLine.send();

        // publish progress update - 2
        publishProgress(2);

        // reset density to default..
        // first we gotta check if user changed default density
        boolean preferenceChangeDefaultDensityExists = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).contains(mContext.getString(R.string.densityDefault));
        String preferenceChangeDefaultDensity = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(mContext.getString(R.string.densityDefault), Integer.toString(Functions.getDensity((Activity) mContext)));

        if ((preferenceChangeDefaultDensityExists) && (!preferenceChangeDefaultDensity.equals(""))) {
            // Sets the density from the current value back to the stored default.
            mCommandLine.setDensity(mCommandLine.getDensity(), preferenceChangeDefaultDensity);
        }

        mCommandLine.send();

        // save in preferences, that Font Changer has been removed
        mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean(mContext.getString(R.string.pref_remove), true).commit();

        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog.setTitle(R.string.progressTitleWait);
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // we are done, we can dismiss progress
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // notify the user that everything went fine..
        // and uninstall the app..
        Toast.makeText(mContext, R.string.toastRemoveFontChangerFinish, Toast.LENGTH_LONG).show();

        // ACTION_DELETE with a "package:" URI opens the system uninstall prompt for this app.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + mContext.getPackageName()));
        mContext.startActivity(uninstallIntent);

        // finish..
        ((Activity) mContext).finish();
    }

    @Override
    protected void onProgressUpdate(Integer... progresses) {
        super.onProgressUpdate(progresses);

        // Only values 1 and 2 change the message; any other value is ignored.
        switch (progresses[0]) {
            case 1:
                mProgressDialog.setMessage(mContext.getString(R.string.progressMessageSettingDefaultFonts));
                break;

            case 2:
                mProgressDialog.setMessage(mContext.getString(R.string.progressMessageSettingDefaultDensity));
                break;
        }
    }
}
