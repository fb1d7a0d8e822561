/*
 * Runs the startup prerequisite checks off the UI thread and routes the outcome. On success it
 * starts MainStartUpCheckTask; on failure it shows a dialog that can't be cancelled and whose
 * buttons end the activity. doInBackground stops at the first failing check and encodes it as a
 * negative code, and onPostExecute maps each code to a dialog. The context must be a
 * FragmentActivity, since the pre and post steps cast it.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.objects.CommandLine;

/**
 * Codes: -1 is no superuser, -2 and -3 are busybox states 1 and 2, -4 is system not writable, 0 is
 * a first run and 1 is a later run.
 */
public class MainStartUpTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = MainStartUpTask.class.getSimpleName();

	private Context mContext;
	private CommandLine mCommandLine;

	public MainStartUpTask(Context context) {
		mContext = context;
		mCommandLine = Main.mCommandLine;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");

		// firstRun is true when the key is absent. This task reads it but never clears it.
		boolean firstRun = mContext.getSharedPreferences(
				mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean(
				"firstRun", true);

		// Checks run in a fixed order (root, busybox, then system write), and the first failure
		// returns at once, so later checks are skipped.
		if (mCommandLine.checkSu() == false) {
			return -1;
		}

		int busyboxInstallState = mCommandLine.checkBusybox();
		if (busyboxInstallState == 1) {
			return -2;
		} else if (busyboxInstallState == 2) {
			return -3;
		}

		if (mCommandLine.checkSystemWrite() == false) {
			return -4;
		}

		// On a first run the fonts location gets a default only when none is stored, so an earlier
		// choice is kept.
		if (firstRun) {
			if (mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
					Context.MODE_PRIVATE).getString(mContext.getString(R.string.pref_fontsLocation),
					null) == null) {
				mContext.getSharedPreferences(mContext.getPackageName() + "_preferences",
						Context.MODE_PRIVATE).edit().putString(
						mContext.getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/")
						.commit();
			}
			return 0;
		}
		return 1;
	}

	/**
	 * The indeterminate indicator turns on here. On success it is still on when the check task
	 * starts, and this task turns it off only on the failure path.
	 */
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		super.onPreExecute();

		((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute: " + result);
		super.onPostExecute(result);

		// The flag is inverted: a first run passes false and a later run passes true to
		// MainStartUpCheckTask.
		if (result >= 0) {
			switch (result) {
				case 0:
					// first run
					new MainStartUpCheckTask(mContext).execute(false);
				break;
				case 1:
					// not the first run
					new MainStartUpCheckTask(mContext).execute(true);
				break;
				default:
				break;
			}
		} else {
			((FragmentActivity) mContext).setProgressBarIndeterminateVisibility(false);

			// Every failure dialog shares the alert icon and a Quit button that finishes the
			// activity, and back cannot dismiss it.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.dialogButtonQuit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentActivity) mContext).finish();
						}
					});

			switch (result) {
				case -1:
					// test for root failed
					builder.setTitle(R.string.dialogFailedTitleSuperuser);
					builder.setMessage(R.string.dialogFailedMessageSuperuser);
				break;
				case -2:
					// test for busybox failed
					builder.setTitle(R.string.dialogFailedTitleBusybox);
					builder.setMessage(R.string.dialogFailedMessageBusybox);
					// For busybox state 1 the install button opens the store listing and then
					// finishes the activity.
					builder.setPositiveButton(R.string.dialogButtonInstall,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mContext.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("http://market.android.com/details?id=stericson.busybox")));
									((FragmentActivity) mContext).finish();
								}
							});
				break;
				// For the version failure the base package is tried first, then the donate
				// package, and the button launches the first one that has a launch intent.
				case -3:
					// test for busybox version failed
					builder.setTitle(R.string.dialogFailedTitleBusyboxVersion);
					builder.setMessage(R.string.dialogFailedMessageBusyboxVersion);
					// check whether the busybox app is installed
					if (mContext.getPackageManager().getLaunchIntentForPackage(
							"stericson.busybox") == null) {
						// check whether the busybox donate app is installed
						if (mContext.getPackageManager().getLaunchIntentForPackage(
								"stericson.busybox.donate") == null) {
							// Neither package can be launched, so the button falls back to the
							// store listing.
							builder.setPositiveButton(R.string.dialogButtonInstall,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mContext.startActivity(new Intent(Intent.ACTION_VIEW,
													Uri.parse("http://market.android.com/details?id=stericson.busybox")));
											((FragmentActivity) mContext).finish();
										}
									});
						} else {
							// Only the donate package can be launched, so the button starts it.
							builder.setPositiveButton(R.string.dialogButtonInstall,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(
													"stericson.busybox.donate"));
											((FragmentActivity) mContext).finish();
										}
									});
						}
					} else {
						builder.setPositiveButton(R.string.dialogButtonInstall,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mContext.startActivity(mContext.getPackageManager().getLaunchIntentForPackage(
												"stericson.busybox"));
										((FragmentActivity) mContext).finish();
									}
								});
					}
				break;
				// Like -1, this failure offers only the Quit button.
				case -4:
					builder.setTitle(R.string.dialogFailedTitleSyswrite);
					builder.setMessage(R.string.dialogFailedMessageSyswrite);
				break;
				// Any other negative code shows a dialog with just the icon and the Quit button,
				// without a title or message.
				default:
				break;
			}

			builder.create().show();
		}
	}
}
