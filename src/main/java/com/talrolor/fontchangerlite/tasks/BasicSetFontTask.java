/*
 * Installs a chosen font into system font files on a background thread, then either reboots the
 * device or reports that there is not enough space. The constructor takes the shared CommandLine
 * and DataHelper from Main. onPreExecute shows a blocking progress dialog. doInBackground makes
 * system writable, checks space, copies the font's files over the device-specific targets and
 * records each placement. onPostExecute dismisses the dialog and acts on the result code, reading
 * the space figures that doInBackground left in two fields.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.objects.Font;

import java.io.File;
import java.util.HashMap;

/**
 * The result is 0 when the files were copied and a reboot should follow, and -1 when the space
 * check failed before any copy.
 */
public class BasicSetFontTask extends AsyncTask<Void, Integer, Integer> {
	private Context mContext;

	private Font mFont;
	private DataHelper mDataHelper;
	private CommandLine mCommandLine;

	@SuppressWarnings("unused")
	private HashMap<Strings.FONT_TYPE, String> mApplied;

	private ProgressDialog mProgressDialog;

	/**
	 * These are set only when canApplyFont rejects the font, and they are shown only in that case.
	 */
	private int mSpaceAvailable;
	private int mSpaceNeeded;

	public BasicSetFontTask(Context context, Font font) {
		mContext = context;

		mFont = font;
		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;

		mApplied = new HashMap<Strings.FONT_TYPE, String>();

		mProgressDialog = new ProgressDialog(mContext);

		mSpaceAvailable = 0;
		mSpaceNeeded = 0;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Preference edits gather in this editor and are committed only at the very end, so a
		// failed space check leaves pref_hasBold unchanged.
		SharedPreferences.Editor preferencesEditor = mContext.getSharedPreferences(
				mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();

		// Both choices are read once before any copy, so a preference change during the run has no
		// effect on it.
		boolean useReg2Bold = Functions.isPrefBoldFontUseRegularWhenMissing(mContext);
		boolean useReg2Clock = Functions.isPrefClockFontUseRegular(mContext);

		mCommandLine.systemRw();

		mCommandLine.send();

		// canApplyFont answers with an array: element 0 is a Boolean verdict, and elements 1 and 2
		// are the available and needed space as Integers. For example, {false, 1200, 2500} stores
		// 1200 and 2500 and returns -1, and onPostExecute then passes those two numbers to
		// SpaceCheckFailedDialog.
		Object[] _canApplyFontResult = Functions.canApplyFont(mFont, mContext);
		if ((Boolean) _canApplyFontResult[0] == false) {
			mSpaceAvailable = (Integer) _canApplyFontResult[1];
			mSpaceNeeded = (Integer) _canApplyFontResult[2];
			return -1;
		}

		// Device checks run in this order and only the first match is used, so a device that is
		// both MIUI and ICS takes the MIUI path. Each path copies the regular face first, then
		// bold, then mono where supported, then clock. It records every target's file name with
		// its source in DataHelper, and an empty source marks a stock fallback file.
		if (Functions.isMIUI()) {
			mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(), Strings.FONT_MIUI);
			mDataHelper.setSetFont(new File(Strings.FONT_MIUI).getName(), mFont.getLocation()
					+ mFont.getRegularFileName());

			// pref_hasBold records whether the font supplied its own bold file. The MIUI path has
			// no regular-to-bold option, so without a bold file it always installs the stock bold
			// file.
			if (mFont.getBoldFileName() != null) {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), true);
				mCommandLine.copy(mFont.getLocation() + mFont.getBoldFileName(),
						Strings.FONT_MIUI_BOLD);
				mDataHelper.setSetFont(new File(Strings.FONT_MIUI_BOLD).getName(),
						mFont.getLocation() + mFont.getBoldFileName());
			} else {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), false);
				mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_MIUI_BOLD);
				mDataHelper.setSetFont(new File(Strings.FONT_MIUI_BOLD).getName(), "");
			}

			// With useReg2Clock the clock target gets the font's regular file; otherwise it gets
			// the stock clock file.
			if (useReg2Clock) {
				mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(),
						Strings.FONT_ANDROID_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), mFont
						.getLocation()
						+ mFont.getRegularFileName());
			} else {
				mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf",
						Strings.FONT_ANDROID_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");
			}

			// Mode 644 (owner read-write, others read) is set once after all copies and covers
			// every target this path wrote.
			mCommandLine.command("chmod 644 " + Strings.FONT_MIUI + " " + Strings.FONT_MIUI_BOLD
					+ " " + Strings.FONT_ANDROID_CLOCK + "\n");
		} else if (Functions.isGT540()) {
			mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(), Strings.FONT_GT540);
			mDataHelper.setSetFont(new File(Strings.FONT_GT540).getName(), mFont.getLocation()
					+ mFont.getRegularFileName());

			if (mFont.getBoldFileName() != null) {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), true);
				mCommandLine.copy(mFont.getLocation() + mFont.getBoldFileName(),
						Strings.FONT_GT540_BOLD);
				mDataHelper.setSetFont(new File(Strings.FONT_GT540_BOLD).getName(),
						mFont.getLocation() + mFont.getBoldFileName());
			} else {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), false);
				// The regular-to-bold copy reads FONT_GT540, which was just overwritten with the
				// new regular face, so the regular copy must stay ahead of this one.
				if (useReg2Bold) {
					mCommandLine.copy(Strings.FONT_GT540, Strings.FONT_GT540_BOLD);
					mDataHelper.setSetFont(new File(Strings.FONT_GT540_BOLD).getName(),
							Strings.FONT_GT540);
				} else {
					mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf",
							Strings.FONT_GT540_BOLD);
					mDataHelper.setSetFont(new File(Strings.FONT_GT540_BOLD).getName(), "");
				}
			}

			if (useReg2Clock) {
				mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(),
						Strings.FONT_ANDROID_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), mFont
						.getLocation()
						+ mFont.getRegularFileName());
			} else {
				mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf",
						Strings.FONT_ANDROID_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");
			}

			// GT-540 specific stuff
			mCommandLine.copy(Strings.FONT_GT540, Strings.FONT_GT540_FULL);
			// The full target is copied from the already installed regular file and recorded with
			// FONT_GT540 as its source, so it follows the new font.
			mDataHelper.setSetFont(new File(Strings.FONT_GT540_FULL).getName(), Strings.FONT_GT540);

			mCommandLine.command("chmod 644 " + Strings.FONT_GT540 + " " + Strings.FONT_GT540_BOLD
					+ " " + Strings.FONT_ANDROID_CLOCK + " " + Strings.FONT_GT540_FULL + "\n");
		} else if (Functions.isAndroidICS()) {
			mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(),
					Strings.FONT_ANDROID_ICS);
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS).getName(), mFont
					.getLocation()
					+ mFont.getRegularFileName());

			if (mFont.getBoldFileName() != null) {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), true);
				mCommandLine.copy(mFont.getLocation() + mFont.getBoldFileName(),
						Strings.FONT_ANDROID_ICS_BOLD);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_BOLD).getName(), mFont
						.getLocation()
						+ mFont.getBoldFileName());
			} else {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), false);
				// The same ordering rule applies here: FONT_ANDROID_ICS already holds the new
				// regular face when it is copied to the bold target.
				if (useReg2Bold) {
					mCommandLine.copy(Strings.FONT_ANDROID_ICS, Strings.FONT_ANDROID_ICS_BOLD);
					mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_BOLD).getName(),
							Strings.FONT_ANDROID_ICS);
				} else {
					mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf",
							Strings.FONT_ANDROID_ICS_BOLD);
					mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_BOLD).getName(), "");
				}
			}

			// ICS and the default path also place a mono face, falling back to the stock mono file
			// when the font has none.
			if (mFont.getMonoFileName() != null) {
				mCommandLine.copy(mFont.getLocation() + mFont.getMonoFileName(),
						Strings.FONT_ANDROID_ICS_MONO);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_MONO).getName(), mFont
						.getLocation()
						+ mFont.getMonoFileName());
			} else {
				mCommandLine.copy("/system/fonts/DefaultFont-Mono.ttf",
						Strings.FONT_ANDROID_ICS_MONO);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_MONO).getName(), "");
			}

			if (useReg2Clock) {
				mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(),
						Strings.FONT_ANDROID_ICS_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_CLOCK).getName(), mFont
						.getLocation()
						+ mFont.getRegularFileName());
			} else {
				mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf",
						Strings.FONT_ANDROID_ICS_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_ICS_CLOCK).getName(), "");
			}

			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID_ICS + " "
					+ Strings.FONT_ANDROID_ICS_BOLD + " " + Strings.FONT_ANDROID_ICS_MONO + " "
					+ Strings.FONT_ANDROID_ICS_CLOCK + "\n");
		} else {
			// Devices matching none of the checks above take this path and get the standard
			// targets.
			mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(),
					Strings.FONT_ANDROID);
			mDataHelper.setSetFont(new File(Strings.FONT_ANDROID).getName(), mFont.getLocation()
					+ mFont.getRegularFileName());

			if (mFont.getBoldFileName() != null) {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), true);
				mCommandLine.copy(mFont.getLocation() + mFont.getBoldFileName(),
						Strings.FONT_ANDROID_BOLD);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_BOLD).getName(), mFont
						.getLocation()
						+ mFont.getBoldFileName());
			} else {
				preferencesEditor.putBoolean(mContext.getString(R.string.pref_hasBold), false);
				// Again the bold target is filled from FONT_ANDROID, written a few steps earlier,
				// not from the font's folder.
				if (useReg2Bold) {
					mCommandLine.copy(Strings.FONT_ANDROID, Strings.FONT_ANDROID_BOLD);
					mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_BOLD).getName(),
							Strings.FONT_ANDROID);
				} else {
					mCommandLine.copy("/system/fonts/DefaultFont-Bold.ttf", Strings.FONT_ANDROID_BOLD);
					mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_BOLD).getName(), "");
				}
			}

			if (mFont.getMonoFileName() != null) {
				mCommandLine.copy(mFont.getLocation() + mFont.getMonoFileName(),
						Strings.FONT_ANDROID_MONO);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_MONO).getName(), mFont
						.getLocation()
						+ mFont.getMonoFileName());
			} else {
				mCommandLine.copy("/system/fonts/DefaultFont-Mono.ttf", Strings.FONT_ANDROID_MONO);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_MONO).getName(), "");
			}

			if (useReg2Clock) {
				mCommandLine.copy(mFont.getLocation() + mFont.getRegularFileName(),
						Strings.FONT_ANDROID_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), mFont
						.getLocation()
						+ mFont.getRegularFileName());
			} else {
				mCommandLine.copy("/system/fonts/DefaultFont-Clockopia.ttf",
						Strings.FONT_ANDROID_CLOCK);
				mDataHelper.setSetFont(new File(Strings.FONT_ANDROID_CLOCK).getName(), "");
			}

			mCommandLine.command("chmod 644 " + Strings.FONT_ANDROID + " "
					+ Strings.FONT_ANDROID_BOLD + " " + Strings.FONT_ANDROID_MONO + " "
					+ Strings.FONT_ANDROID_CLOCK + "\n");
		}

		// This closing send() follows every copy and chmod, and the preferences are committed only
		// after it.
		mCommandLine.send();
		preferencesEditor.commit();

		// 0 is the only success value produced here, and onPostExecute treats any value of 0 or
		// more as success.
		return 0;
	}

	/**
	 * Runs before doInBackground. The dialog cannot be cancelled, so the user waits for the whole
	 * copy.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog.setMessage(String.format(
				mContext.getString(R.string.progressMessageSettingFont), mFont.getName()));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// The isShowing check avoids dismissing a dialog that is already closed.
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		// A non-negative result reboots, with the quick-reboot preference choosing the mode. The
		// value -1 shows the space figures saved by doInBackground.
		if (result >= 0) {
			Functions.reboot(mContext, mCommandLine, Functions.isPrefQuickReboot(mContext));
		} else {
			// space check failed!
			new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
		}
	}
}
