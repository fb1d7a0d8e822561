/*
 * Applies the clock-font preference to the system clock font file with root shell commands, then
 * reboots. A non-cancellable progress dialog covers the work. doInBackground remounts /system
 * writable, then either copies the platform's regular font over the clock font or restores
 * DefaultFont-Clockopia.ttf. It also stores the choice in the shared DataHelper, keyed by the
 * clock file's name. onPostExecute dismisses the dialog and reboots, quickly or not as the
 * preference says.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;

/**
 * This AsyncTask modifies system font used in on-screen clocks.
 */
public class PreferencesClockBehaviourTask extends AsyncTask<Void, Integer, Integer> {

    private Context mContext;

    private DataHelper mDataHelper;
    private CommandLine mCommandLine;

    private ProgressDialog mProgressDialog;

    public PreferencesClockBehaviourTask(Context context) {
        mContext = context;

        mDataHelper = Main.mDataHelper;
        mCommandLine = Main.mCommandLine;

        mProgressDialog = new ProgressDialog(mContext);
    }

    /**
     * Runs off the UI thread and always returns 0.
     */
    @Override
    protected Integer doInBackground(Void... unused) {
        // we will use this variable to check if user deselected option
        boolean useRegularAsClock = Functions.isPrefClockFontUseRegular(mContext);

        // the "else if" ladder is here to clear clock font, if above preference has been deselected

        // make /system/ available for read'n'write
        mCommandLine.systemRw();
        // Flushes the remount on its own, before any copy targets /system.
        mCommandLine.send();

        // Unlike the bold task, the MIUI branch here follows the preference.
        if (Functions.isMIUI()) {
            // The stored value is the regular font's path when the option is on, and an empty
            // string when it is off. The empty string is what the remove task reads as "not
            // changed".
            if (useRegularAsClock) {
                // save clock font deselect/select in database
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), Strings.FONT_MIUI);

                mCommandLine.copy(Strings.FONT_MIUI, Strings.FONT_ANDROID_CLOCK);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
            }

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_CLOCK + "\n");
        } else if (Functions.isGT540()) {
            if (useRegularAsClock) {
                // save clock font deselect/select in database
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), Strings.FONT_GT540);

                mCommandLine.copy(Strings.FONT_GT540, Strings.FONT_ANDROID_CLOCK);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
            }

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_CLOCK + "\n");
        } else if (Functions.isAndroidICS()) {
            if (useRegularAsClock) {
                // save clock font deselect/select in database
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_CLOCK).getName(), Strings.FONT_ANDROID_ICS);

                mCommandLine.copy(Strings.FONT_ANDROID_ICS, Strings.FONT_ANDROID_ICS_CLOCK);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_CLOCK).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_ICS_CLOCK);
            }

            // Makes the restored or copied clock font world-readable (644).
            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_ICS_CLOCK + "\n");
        } else {
            if (useRegularAsClock) {
                // save clock font deselect/select in database
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), Strings.FONT_ANDROID);

                mCommandLine.copy(Strings.FONT_ANDROID, Strings.FONT_ANDROID_CLOCK);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
            }

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_CLOCK + "\n");
        }

        // Sends the copy and chmod queued by the chosen branch.
        mCommandLine.send();

        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // we are done, we can dismiss progress
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // reboot device
        Functions.reboot(mContext, mCommandLine, Functions.isPrefQuickReboot(mContext));
    }
}
