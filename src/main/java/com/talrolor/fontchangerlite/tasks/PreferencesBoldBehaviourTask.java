/*
 * Applies the bold-font preference to the system font files with root shell commands, then reboots
 * the device. onPreExecute shows a progress dialog on the UI thread. doInBackground remounts
 * /system writable, queues a copy and a chmod for the detected platform through the CommandLine
 * shared from Main, and records the choice in the shared DataHelper. onPostExecute dismisses the
 * dialog and calls Functions.reboot.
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
 * This AsyncTask is just like {@link PreferencesClockBehaviourTask}, but modifies bold font
 */
public class PreferencesBoldBehaviourTask extends AsyncTask<Void, Integer, Integer> {

    private Context mContext;

    private DataHelper mDataHelper;
    private CommandLine mCommandLine;

    private ProgressDialog mProgressDialog;

    public PreferencesBoldBehaviourTask(Context context) {
        mContext = context;

        mDataHelper = Main.mDataHelper;
        mCommandLine = Main.mCommandLine;

        mProgressDialog = new ProgressDialog(mContext);
    }

    /**
     * Runs on a worker thread. It always returns 0, and onPostExecute ignores the value.
     */
    @Override
    protected Integer doInBackground(Void... unused) {
        // we will use this variable to check if user deselected option
        boolean useRegularAsBold = Functions.isPrefBoldFontUseRegularWhenMissing(mContext);

        // the "else if" ladder is here to clear bold font, if above preference has been deselected

        // make /system/ available for read'n'write
        mCommandLine.systemRw();
        // The first send covers only the remount, so it is issued before any copy into /system is
        // queued.
        mCommandLine.send();

        // Unlike the other branches, MIUI ignores useRegularAsBold. It always clears the stored
        // entry and restores DefaultFont-Bold.ttf over the bold file.
        if (Functions.isMIUI()) {
            // save bold font deselect/select in database
            mDataHelper.setSetFont(new File(Strings.FONT_MIUI_BOLD).getName(), "");

            // restore the default bold font
            mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_MIUI_BOLD);
            mCommandLine.command("chmod 644 " + Strings.FONT_MIUI_BOLD + "\n");
        } else if (Functions.isGT540()) {
            // When set, the regular font is copied over the bold file, and its path is stored
            // under the bold file's name. An empty string instead marks the bold file as not
            // replaced, and the stock bold copy is restored.
            if (useRegularAsBold) {
                mDataHelper.setSetFont(new File(Strings.FONT_GT540_BOLD).getName(), Strings.FONT_GT540);

                mCommandLine.copy(Strings.FONT_GT540, Strings.FONT_GT540_BOLD);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_GT540_BOLD).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_GT540_BOLD);
            }

            // Mode 644 (rw-r--r--) leaves the copied file readable by every process, whichever
            // branch wrote it.
            mCommandLine.command("chmod 644 " + Strings.FONT_GT540_BOLD + "\n");
        } else if (Functions.isAndroidICS()) {
            if (useRegularAsBold) {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_BOLD).getName(), Strings.FONT_ANDROID_ICS);

                mCommandLine.copy(Strings.FONT_ANDROID_ICS, Strings.FONT_ANDROID_ICS_BOLD);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_BOLD).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_ICS_BOLD);
            }

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_ICS_BOLD + "\n");
        } else {
            if (useRegularAsBold) {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_BOLD).getName(), Strings.FONT_ANDROID);

                mCommandLine.copy(Strings.FONT_ANDROID, Strings.FONT_ANDROID_BOLD);
            } else {
                mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_BOLD).getName(), "");

                mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_BOLD);
            }

            mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_BOLD + "\n");
        }

        // Sends the queued copy and chmod commands for whichever branch ran.
        mCommandLine.send();

        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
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
