/*
 * Builds the settings screen from the preferences XML and attaches a behaviour to several entries.
 * The "remove" entry asks for confirmation before running a removal task, and a change to the
 * fonts location is accepted only if a task confirms it, waited for right away. The preview text
 * and the custom website are edited in dialogs that write straight to shared preferences, and the
 * website entry is enabled only while the preview mode holds the third value of its values array.
 * Between onResume and onPause the activity listens for preference changes: a language change
 * relaunches the app, while changes to bold or clock behaviour start their tasks. Like Main, it
 * starts a SystemROTask on every pause.
 */
package com.talrolor.fontchangerlite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.talrolor.fontchangerlite.tasks.PreferencesBoldBehaviourTask;
import com.talrolor.fontchangerlite.tasks.PreferencesClockBehaviourTask;
import com.talrolor.fontchangerlite.tasks.PreferencesFontsLocationTask;
import com.talrolor.fontchangerlite.tasks.PreferencesRemoveFontChanger;
import com.talrolor.fontchangerlite.tasks.SystemROTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	// private variables
	private Locale mLocale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title resource is used as a format string, and the app name is put into it.
		setTitle(String.format(getTitle().toString(), getString(R.string.app_name)));
		// Kept for onConfigurationChanged; a null return leaves configuration changes alone.
		mLocale = Functions.updateLanguage(this);
		addPreferencesFromResource(R.xml.preferences);

		Preference quickPref = (Preference) findPreference(getString(R.string.pref_quickReboot));
		// Quick reboot can't be changed while Functions.isMIUI() reports true; boldPreference
		// below follows the same rule.
		quickPref.setEnabled(Functions.isMIUI() == false);

		Preference removePref = (Preference) findPreference(getString(R.string.pref_remove));
		// Only the positive button starts the removal task; returning true marks the click as
		// handled, so no further default handling runs.
		removePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
				builder.setTitle(
						String.format(Preferences.this.getString(R.string.dialogRemoveFontChangerTitle), Preferences.this.getString(R.string.app_name)))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.dialogRemoveFontChangerMessage).setCancelable(true)
						.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new PreferencesRemoveFontChanger(Preferences.this).execute();
							}
						}).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});

		final EditTextPreference fontsLocationPreference = (EditTextPreference) findPreference(getString(R.string.pref_fontsLocation));
		// Whatever this returns decides whether the new value is saved, so returning false keeps
		// the old fonts location.
		fontsLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean result = false;
				PreferencesFontsLocationTask task = new PreferencesFontsLocationTask(Preferences.this, preference, newValue);
				task.execute(); // execute
				try {
					// get() waits on the calling thread until the task has finished; if the wait
					// is interrupted or the task throws, result stays false and the change is
					// rejected.
					result = task.get(); // block until we get a result
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				return result;
			}
		});

		Preference boldPreference = (Preference) findPreference(getString(R.string.pref_boldBehaviour));
		boldPreference.setEnabled(Functions.isMIUI() == false);

		Preference previewTextPref = findPreference(getString(R.string.pref_previewText));
		previewTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final EditText editText = new EditText(Preferences.this);
				// The field starts with the saved preview text, or with the default string when
				// none is saved yet.
				editText.setText(preference.getSharedPreferences().getString(Preferences.this.getResources().getString(R.string.pref_previewText),
						Preferences.this.getResources().getString(R.string.pref_previewTextDefault)));

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Preferences.this);
				alertDialogBuilder.setTitle(R.string.dialogSetPreviewTextTitle).setView(editText).setCancelable(true)
						.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// commit() writes the value at once, before the dialog closes.
								preference.getEditor()
										.putString(Preferences.this.getResources().getString(R.string.pref_previewText), editText.getText().toString())
										.commit();
								dialog.dismiss();
							}
						}).setNeutralButton(R.string.dialogButtonDefault, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The field is reset to the default and that default is saved
								// right away, without waiting for the Apply button.
								editText.setText(R.string.pref_previewTextDefault);
								preference.getEditor()
										.putString(Preferences.this.getResources().getString(R.string.pref_previewText), editText.getText().toString())
										.commit();
								Toast.makeText(Preferences.this, R.string.toastCustomPreviewTextRestored, Toast.LENGTH_SHORT).show();
							}
						}).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
				return true;
			}
		});

		final Preference customWebsitePref = findPreference(getString(R.string.pref_customWebsite));
		// The entry is enabled only if the saved preview mode, or its default, equals the third
		// entry of customisePreviewValues, so that array needs at least three items.
		customWebsitePref.setEnabled(getPreferenceManager().getSharedPreferences().getString(getResources().getString(R.string.pref_customisePreview),
				getResources().getString(R.string.pref_customisePreviewDefault))
				.equals(getResources().getStringArray(R.array.customisePreviewValues)[2]));
		customWebsitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final EditText editText = new EditText(Preferences.this);
				editText.setText(preference.getSharedPreferences().getString(Preferences.this.getResources().getString(R.string.pref_customWebsite),
						Preferences.this.getResources().getString(R.string.pref_customWebsiteDefault)));

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Preferences.this);
				alertDialogBuilder.setTitle(R.string.dialogSetCustomWebsiteTitle).setView(editText).setCancelable(true)
						.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String newURL = editText.getText().toString();
								try {
									// The URL constructor serves only as a check: text without a
									// known protocol, such as "example.com", throws
									// MalformedURLException, so nothing is saved and a toast
									// appears, and the dialog closes in either case.
									new URL(newURL); // check
									preference.getEditor()
											.putString(Preferences.this.getResources().getString(R.string.pref_customWebsite), newURL).commit();
								} catch (MalformedURLException e) {
									Toast.makeText(Preferences.this, R.string.toastInvalidURL, Toast.LENGTH_SHORT).show();
								}
								dialog.dismiss();
							}
						}).setNeutralButton(R.string.dialogButtonDefault, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								editText.setText(R.string.pref_customWebsiteDefault);
								// The default is checked in the same way as a typed value before
								// it is saved; the "restored" toast follows in every case.
								String newURL = editText.getText().toString();
								try {
									new URL(newURL); // check
									preference.getEditor()
											.putString(Preferences.this.getResources().getString(R.string.pref_customWebsite), newURL).commit();
								} catch (MalformedURLException e) {
									Toast.makeText(Preferences.this, R.string.toastInvalidURL, Toast.LENGTH_SHORT).show();
								}
								Toast.makeText(Preferences.this, R.string.toastCustomWebsiteRestored, Toast.LENGTH_SHORT).show();
							}
						}).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alert = alertDialogBuilder.create();
				alert.show();
				return true;
			}
		});

		ListPreference customisePreviewPref = (ListPreference) findPreference(getString(R.string.pref_customisePreview));
		customisePreviewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Mirrors the check made in onCreate, so the website entry's enabled state follows
				// each new choice; returning true always lets the new value be stored.
				if (((String) newValue).equals(getResources().getStringArray(R.array.customisePreviewValues)[2])) {
					customWebsitePref.setEnabled(true);
					Toast.makeText(Preferences.this, R.string.toastCustomWebsiteExperimental, Toast.LENGTH_LONG).show();
				} else {
					customWebsitePref.setEnabled(false);
				}
				return true; // update preference
			}
		});

		Preference aboutPref = (Preference) findPreference(getString(R.string.pref_about));
		try {
			// The version name fills the first placeholder of the summary, and the second one
			// holds a mode label chosen from the two Functions checks, or an empty string.
			PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			if (Functions.isMIUI()) {
				aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), info.versionName, "(running in MIUI mode)"));
			} else if (Functions.isGT540()) {
				aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), info.versionName, "(running in GT540 mode)"));
			} else {
				aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), info.versionName, ""));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Font Changer: Preferences aboutPref", e.getMessage());
			aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), "N/A", null));
		}

		Preference homepagePref = (Preference) findPreference(getString(R.string.pref_homepage));
		homepagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_VIEW with a web address hands the page to whatever app handles links,
				// typically a browser.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fontchanger.example/font-changer/"));
				startActivity(intent);
				return true;
			}
		});

		Preference faqPref = (Preference) findPreference(getString(R.string.pref_faq));
		faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fontchanger.example/font-changer/faq/"));
				startActivity(intent);
				return true;
			}
		});

		Preference supportPref = (Preference) findPreference(getString(R.string.pref_support));
		supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.xda-developers.com/showthread.php?t=874658"));
				startActivity(intent);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener for key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the key change listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Started on every pause, as in Main.onPause.
		new SystemROTask().execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mLocale != null) {
			newConfig.locale = mLocale;
			// Besides updating the resources, this also sets the process-wide default locale,
			// which Main does not do.
			Locale.setDefault(mLocale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A language change relaunches the app's launch activity; FLAG_ACTIVITY_CLEAR_TOP closes
		// the activities above it in the task when it is already running, so it is recreated and
		// picks up the new language.
		if (key.equals(getString(R.string.pref_language))) {
			startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} else if (key.equals(getString(R.string.pref_boldBehaviour)) && Functions.isPrefHasBold(this) == false) {
			new PreferencesBoldBehaviourTask(this).execute();
		} else if (key.equals(getString(R.string.pref_clockBehaviour))) {
			new PreferencesClockBehaviourTask(this).execute();
		}
	}
}
