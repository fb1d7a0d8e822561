/*
 * Shows a preference screen for the display density, read and written through the shared
 * CommandLine held by Main. On creation it stores the current density under both the default and
 * current keys if they are not yet set, then wires three entries: an about dialog, a reset to the
 * default, and a numeric input with bounds checks. Both the reset and the input only write the
 * current density key. The write reaches onSharedPreferenceChanged, which is registered only
 * between onResume and onPause. That method runs cl.setDensity on a background thread, and a
 * Handler then updates the summary and reboots if the value changed.
 */
package com.talrolor.fontchangerlite.densitychanger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.talrolor.fontchangerlite.Functions;
import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.objects.CommandLine;

import java.util.Locale;

public class DensityChanger extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private CommandLine cl;
	private SharedPreferences prefs;
	private boolean mFire;

    private Locale mLocale;

	private Preference mPreferenceDensityAbout;
	private Preference mPreferenceDensityCurrent;
	private Preference mPreferenceDensityDefault;

	/**
	 * Fallback used whenever a density key is absent from the preferences.
	 */
	private static String DENSITY_MISSING = "240";

	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mLocale = Functions.updateLanguage(this);

		addPreferencesFromResource(R.xml.density_prefs);
		prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// Depends on Main having set mCommandLine before this activity starts.
		cl = Main.mCommandLine;
		String density = cl.getDensity();
		
		// some sensibility checks
		if (density.equals("")) {
			finish();
			Toast.makeText(this, R.string.toastDensityMissing, Toast.LENGTH_LONG).show();
			return;
		}
		// Both keys are seeded only on the first run, so later launches keep the first density
		// seen as the default and keep any value already chosen as current.
		if (!prefs.contains(getString(R.string.densityDefault))) {
			prefs.edit().putString(getString(R.string.densityDefault), density).commit();
		}
		if (!prefs.contains(getString(R.string.densityCurrent))) {
			prefs.edit().putString(getString(R.string.densityCurrent), density).commit();
		}
		
		// onSharedPreferenceChanged applies a density only while this flag is true.
		mFire = true;
		// about
		mPreferenceDensityAbout = (Preference) findPreference(getString(R.string.densityAbout));
		mPreferenceDensityAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DensityChanger.this).setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.densityAboutTitle).setMessage(R.string.densityAboutText).setCancelable(true)
							.setPositiveButton(R.string.dialogButtonContinue, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		// default density
		mPreferenceDensityDefault = (Preference) findPreference(getString(R.string.densityDefault));
		mPreferenceDensityDefault.setTitle(getString(R.string.densityDefaultTitle) + " " + prefs.getString(getString(R.string.densityDefault), DENSITY_MISSING));
		mPreferenceDensityDefault.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DensityChanger.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialogDensityDefaultTitle).setMessage(R.string.dialogDensityDefaultMessage).setCancelable(true)
							.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// Copying the default into the current key is what triggers
									// onSharedPreferenceChanged, which does the actual change;
									// nothing else happens here.
									prefs.edit().putString(getString(R.string.densityCurrent), prefs.getString(preference.getKey(), DENSITY_MISSING)).commit();
								}
							}).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		// current density
		mPreferenceDensityCurrent = (Preference) findPreference(getString(R.string.densityCurrent));
		mPreferenceDensityCurrent.setTitle(getString(R.string.densityCurrentTitle) + " " + prefs.getString(getString(R.string.densityCurrent), DENSITY_MISSING));
		mPreferenceDensityCurrent.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final EditText editText = new EditText(DensityChanger.this);
				// The number input class gives a digits-only keyboard with no sign.
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setText(prefs.getString(preference.getKey(), DENSITY_MISSING));
				// The default for advanced mode is a string resource parsed as a boolean.
				final boolean advancedMode = prefs.getBoolean(getString(R.string.pref_densityAdvancedMode), Boolean.parseBoolean(getString(R.string.pref_densityAdvancedModeDefault)));
				AlertDialog.Builder builder = new AlertDialog.Builder(DensityChanger.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialogDensityCurrentTitle).setMessage(advancedMode ? R.string.dialogDensityCurrentMessageAdvancedOn : R.string.dialogDensityCurrentMessageAdvancedOff)
							.setView(editText).setCancelable(true).setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									int valueNew;
									try {
										// parseInt fails on empty input and on values beyond the
										// int range.
										valueNew = Integer.parseInt(editText.getText().toString());
									} catch (NumberFormatException e) {
										// empty or too long input
										Toast.makeText(DensityChanger.this, R.string.toastDensityBoundaryCheckFailed, Toast.LENGTH_LONG).show();
										return;
									}
									// The stored current value came either from cl.getDensity or
									// from an earlier accepted input, so it is expected to parse.
									int valueCurrent = Integer.parseInt(prefs.getString(preference.getKey(), DENSITY_MISSING));
									// Accepts 140 to 300 inclusive. Outside advanced mode, a step
									// of more than 20 is also refused: with a current value of
									// 240, 260 is accepted but 265 is rejected (a difference of
									// 25).
									if (valueNew < 140 || valueNew > 300) {
										Toast.makeText(DensityChanger.this, R.string.toastDensityBoundaryCheckFailed, Toast.LENGTH_LONG).show();
									} else if (Math.abs(valueCurrent - valueNew) > 20 && !advancedMode) {
										Toast.makeText(DensityChanger.this, R.string.toastDensitySensibilityCheckFailed, Toast.LENGTH_LONG).show();
									} else {
										// The text is stored exactly as typed, and this commit
										// triggers onSharedPreferenceChanged, which applies the
										// density.
										prefs.edit().putString(preference.getKey(), editText.getText().toString()).commit();
									}
								}
							}).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
	}

	@Override
    public void setContentView(int layout) {
		// Ignores the requested layout id and always uses this screen's own densitychanger layout.
		super.setContentView(R.layout.densitychanger);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is active only while the screen is in the foreground, so writes made while
		// paused are not applied here.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the locale chosen by Functions.updateLanguage again, so a configuration change
        // does not switch the screen back to the system language.
        if (mLocale != null) {
            newConfig.locale = mLocale;
            getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if (key.equals(getString(R.string.densityCurrent)) && mFire) {
            // An indeterminate dialog blocks the screen while the density command runs.
            final ProgressDialog progressDialog = ProgressDialog.show(DensityChanger.this, getString(R.string.progressTitleWait),
                    getString(R.string.progressMessageSettingDensity), true);
            // The Handler binds to the looper of the thread running this callback, so the summary
            // and dialog updates below run there instead of on the worker thread.
            final Handler handler = new Handler()
            {
                @Override
                public void handleMessage(final Message msg)
                {
                    super.handleMessage(msg);
                    // 0 means the density was unchanged, so only the summary is reset. 1 means it
                    // changed: the summary shows the new value, then the device is rebooted.
                    if(msg.what == 0) {
                        mPreferenceDensityCurrent.setSummary(getString(R.string.densityCurrentSummary));
                        progressDialog.dismiss();
                    } else if (msg.what == 1) {
                        mPreferenceDensityCurrent.setSummary(String.format(getString(R.string.densityCurrentSummaryReboot), sharedPreferences.getString(key, DENSITY_MISSING)));
                        progressDialog.dismiss();
                        Functions.reboot(DensityChanger.this, cl, false);
                    }
                }
            };
            final Thread background = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The old value is read before setDensity so the two can be compared
                    // afterwards.
                    final String densityCurrent = cl.getDensity();
                    final String densityNew = sharedPreferences.getString(key, DENSITY_MISSING);
                    cl.setDensity(densityCurrent, densityNew);
                    // The comparison is textual: "240" against "240" sends 0, while "240" against
                    // "220" sends 1 and leads to a reboot.
                    if (densityCurrent.equals(densityNew)) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            });
            // Runs off the UI thread so the command line call cannot freeze the screen while the
            // dialog is showing.
            background.start();
        }
	}

}
