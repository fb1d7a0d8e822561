/*
 * Lets the user view and change the screen density through a preference screen backed by a
 * command-line helper shared from Main. On creation it reads the density the helper reports and
 * stores it once as both the default and the current value. It then wires three preferences: an
 * info dialog, a reset to the default, and an edit dialog with range and step checks. The listener
 * is registered between onResume and onPause. While it is, any write to the current-density
 * preference runs the helper's setDensity on a background thread and, if the value changed,
 * triggers a reboot.
 */
package com.talrolor.fontchanger.densitychanger;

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
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.ads.AdView;
import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.objects.CommandLine;

import java.util.Locale;

public class DensityChanger extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Fallback string used whenever a density preference is absent, so the Integer.parseInt below
	 * has a numeric value to fall back on.
	 */
	private static String DENSITY_MISSING = "240";
	
	private CommandLine cl;
	private SharedPreferences prefs;
	private Locale mLocale;
	
	private Preference mPreferenceDensityAbout;
	private Preference mPreferenceDensityDefault;
	private Preference mPreferenceDensityCurrent;
	
	/**
	 * Gates the change listener; the background density change runs only while this is true.
	 */
	private boolean mFire;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLocale = Functions.updateLanguage(this);
		addPreferencesFromResource(R.xml.density_prefs);
		
		if(Functions.isFullVersion(this)) {
			((AdView) findViewById(R.id.densitychanger_adview)).setVisibility(View.GONE);
		}
		
		prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		// cl is read from Main's static field; the getDensity call below would throw if it were
		// null.
		cl = Main.mCommandLine;
		
		String density = cl.getDensity();
		
		if(density.equals("")) {
			// With no reported density there is nothing to edit, so the screen closes. finish only
			// schedules the close, so the toast after it still shows.
			finish();
			Toast.makeText(this, R.string.toastDensityMissing, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Seeds both values only the first time, so later visits keep the first recorded default
		// even after the density has been changed.
		if(!prefs.contains(getString(R.string.densityDefault))) {
			prefs.edit().putString(getString(R.string.densityDefault), density).commit();
		}
		if(!prefs.contains(getString(R.string.densityCurrent))) {
			prefs.edit().putString(getString(R.string.densityCurrent), density).commit();
		}
		
		mFire = true;
		
		mPreferenceDensityAbout = findPreference(getString(R.string.densityAbout));
		mPreferenceDensityAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DensityChanger.this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.densityAboutTitle)
				.setMessage(R.string.densityAboutText)
				.setCancelable(true)
				.setPositiveButton(R.string.dialogButtonContinue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
		
		mPreferenceDensityDefault = findPreference(getString(R.string.densityDefault));
		mPreferenceDensityDefault.setTitle(getString(R.string.densityDefaultTitle) + " " + prefs.getString(getString(R.string.densityDefault), DENSITY_MISSING));
		mPreferenceDensityDefault.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DensityChanger.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialogDensityDefaultTitle)
				.setMessage(R.string.dialogDensityDefaultMessage)
				.setCancelable(true)
				.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Copies the stored default into the current-density key; the change
						// listener then applies it like any manual edit.
						prefs.edit().putString(getString(R.string.densityCurrent), prefs.getString(preference.getKey(), DENSITY_MISSING)).commit();
					}
				})
				.setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
		});
		
		mPreferenceDensityCurrent = findPreference(getString(R.string.densityCurrent));
		mPreferenceDensityCurrent.setTitle(getString(R.string.densityCurrentTitle) + " " + prefs.getString(getString(R.string.densityCurrent), DENSITY_MISSING));
		mPreferenceDensityCurrent.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final EditText editText = new EditText(DensityChanger.this);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				editText.setText(prefs.getString(preference.getKey(), DENSITY_MISSING));
				
				// Advanced mode lifts the 20-step limit checked below, but not the 140 to 300
				// range.
				final boolean advancedMode = prefs.getBoolean(getString(R.string.pref_densityAdvancedMode), Boolean.parseBoolean(getString(R.string.pref_densityAdvancedModeDefault)));
				
				AlertDialog.Builder builder = new AlertDialog.Builder(DensityChanger.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialogDensityCurrentTitle)
				.setMessage(advancedMode ? R.string.dialogDensityCurrentMessageAdvancedOn : R.string.dialogDensityCurrentMessageAdvancedOff)
				.setView(editText)
				.setCancelable(true)
				.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						int valueNew;
						try {
							valueNew = Integer.parseInt(editText.getText().toString());
						} catch(NumberFormatException e) {
							Toast.makeText(DensityChanger.this, R.string.toastDensityBoundaryCheckFailed, Toast.LENGTH_LONG).show();
							return;
						}
						int valueCurrent = Integer.parseInt(prefs.getString(preference.getKey(), DENSITY_MISSING));
						// Input must lie in 140..300 and, unless advanced mode is on, within 20 of
						// the stored value. With 240 stored, 260 is saved, 265 is refused with a
						// toast, and 320 fails the range check even in advanced mode.
						if(valueNew >= 140 && valueNew <= 300) {
							if((Math.abs(valueCurrent - valueNew) <= 20) || advancedMode) {
								// Saves the text as typed; committing fires
								// onSharedPreferenceChanged, which performs the actual change.
								prefs.edit().putString(preference.getKey(), editText.getText().toString()).commit();
							} else {
								Toast.makeText(DensityChanger.this, R.string.toastDensitySensibilityCheckFailed, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(DensityChanger.this, R.string.toastDensityBoundaryCheckFailed, Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
	public void setContentView(int layoutResID) {
		// Ignores the requested layout id and always uses the density changer layout, which holds
		// the AdView looked up in onCreate. PreferenceActivity's own layout request is redirected
		// the same way.
		super.setContentView(R.layout.densitychanger);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Because the listener is registered only while the screen is resumed, writes made while
		// it is paused do not trigger a density change.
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

		if(mLocale != null) {
			// Reapplies the language chosen in onCreate, since a configuration change would
			// otherwise reset the resources to the system locale.
			newConfig.locale = mLocale;
			getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Only the current-density key drives the change; writes to the default key are ignored
		// here.
		if(key.equals(getString(R.string.densityCurrent))) {
			if(mFire) {
				final ProgressDialog progressDialog = ProgressDialog.show(DensityChanger.this, getString(R.string.progressTitleWait), getString(R.string.progressMessageSettingDensity), true);
				// The Handler is created on the main thread, so the background thread can post
				// results back for UI updates. It sends message 0 when the density already had the
				// requested value, and 1 when it changed, in which case a reboot follows.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						
						if(msg.what == 0) {
							mPreferenceDensityCurrent.setSummary(getString(R.string.densityCurrentSummary));
							progressDialog.dismiss();
						} else if (msg.what == 1) {
							mPreferenceDensityCurrent.setSummary(String.format(getString(R.string.densityCurrentSummaryReboot), sharedPreferences.getString(key, DENSITY_MISSING)) );
							progressDialog.dismiss();
							Functions.reboot(DensityChanger.this, false);
						}
					}
				};
				
				Thread background = new Thread(new Runnable() {
					@Override
					public void run() {
						// Reads the density from the helper rather than from preferences, so the
						// comparison below uses the live value from before setDensity is called.
						String densityCurrent = cl.getDensity();
						String densityNew = sharedPreferences.getString(key, DENSITY_MISSING);
						
						cl.setDensity(densityCurrent, densityNew);
						
						if(densityCurrent.equals(densityNew)) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				});
				background.start();
			}
		}
	}
}
