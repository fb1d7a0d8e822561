/*
 * Restores the stock system fonts in the background behind a non-cancelable progress dialog, then
 * offers a reboot. doInBackground makes the system writable and copies the saved DefaultFont files
 * over the font paths of the detected platform: MIUI, GT540, ICS or the generic layout. It sets
 * those files to mode 644 and records each replaced file by name in DataHelper with an empty
 * target. The shell and database helpers are the static instances on Main, so this task shares
 * their state with the rest of the app.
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

public class BasicDefaultFontTask extends AsyncTask<Void, Integer, Integer> {
	private Context mContext;
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;

	private ProgressDialog mProgressDialog;

	/**
	 * The helpers are taken from Main when the task is built, so Main must have created them
	 * first. The dialog is created here because it needs the UI context.
	 */
	public BasicDefaultFontTask(Context context) {
		mContext = context;
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;

		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		/* Add RW permissions */
		mCommandLine.systemRw();
		// The remount is sent on its own before any copy is queued, so the system partition is
		// writable before the copies are issued.
		mCommandLine.send();

		/* Set default font */
		if (Functions.isMIUI()) {
			mCommandLine.copy("/system/fonts/DefaultFont.ttf", Strings.FONT_MIUI);
			mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_MIUI_BOLD);
			mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
			// Mode 644 leaves the files readable by everyone and writable only by the owner. The
			// trailing newline ends the shell line.
			mCommandLine.command("chmod 644 " + Strings.FONT_MIUI + " " + Strings.FONT_MIUI_BOLD + " " + Strings.FONT_ANDROID_CLOCK + "\n");
		} else if (Functions.isGT540()) {
			mCommandLine.copy("/system/fonts/DefaultFont.ttf", Strings.FONT_GT540);
			mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_GT540_BOLD);
			mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
			mCommandLine.copy("/system/fonts/DefaultFontFull.ttf", Strings.FONT_GT540_FULL);
			mCommandLine.command("chmod 644 " + Strings.FONT_GT540 + " " + Strings.FONT_GT540_BOLD + " " + Strings.FONT_ANDROID_CLOCK + " " + Strings.FONT_GT540_FULL + "\n");
		} else if (Functions.isAndroidICS()) {
			mCommandLine.copy("/system/fonts/DefaultFont.ttf", Strings.FONT_ANDROID_ICS);
			mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_ICS_BOLD);
			mCommandLine.copy("/system/fonts/DefaultFont-Mono.ttf", Strings.FONT_ANDROID_ICS_MONO);
			mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_ICS_CLOCK);
			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_ICS + " " + Strings.FONT_ANDROID_ICS_BOLD + " " + Strings.FONT_ANDROID_ICS_MONO +
					" " + Strings.FONT_ANDROID_ICS_CLOCK + "\n");
		} else {
			mCommandLine.copy("/system/fonts/DefaultFont.ttf", Strings.FONT_ANDROID);
			mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_BOLD);
			mCommandLine.copy("/system/fonts/DefaultFont-Mono.ttf", Strings.FONT_ANDROID_MONO);
			mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf", Strings.FONT_ANDROID_CLOCK);
			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID + " " + Strings.FONT_ANDROID_BOLD + " " + Strings.FONT_ANDROID_MONO +
					" " + Strings.FONT_ANDROID_CLOCK + "\n");
		}
		mCommandLine.send();

		/* The default fonts include a bold font */
		mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean(mContext.getString(R.string.pref_hasBold), true).commit();

		/* Make note of the replacements in the DataBase */
		if (Functions.isMIUI()) {
			// File.getName() reduces each target path to its last segment, so the key is the bare
			// file name, stored with an empty target.
			mDataHelper.setSetFont(new File(Strings.FONT_MIUI).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_MIUI_BOLD).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");
		} else if (Functions.isGT540()) {
			mDataHelper.setSetFont(new File(Strings.FONT_GT540).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_GT540_BOLD).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_GT540_FULL).getName(), "");
		} else if (Functions.isAndroidICS()) {
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_BOLD).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_MONO).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_CLOCK).getName(), "");
		} else {
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_BOLD).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_MONO).getName(), "");
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");
		}

		// The result is always 0, and onPostExecute does not read it.
		return 0;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog.setMessage(mContext.getString(R.string.progressMessageSettingDefaultFont));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		/* Remove our progress dialog */
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		/* Prompt user for reboot */
		Functions.reboot(mContext, mCommandLine, Functions.isPrefQuickReboot(mContext));
	}
}
