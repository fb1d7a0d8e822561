/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to its
 * behaviour. onCreate first adjusts entries for the detected device type, then attaches listeners:
 * some open dialogs that write text values straight into shared preferences, others start
 * background tasks or open web pages. The custom-website entry is enabled only while the
 * preview-mode list holds "Custom", both at start and whenever that list changes. While resumed,
 * the activity also listens for shared preference changes, restarting the app on a language change
 * and starting a task on bold or clock behaviour changes. The locale chosen at creation is
 * reapplied on configuration changes.
 */
package com.talrolor.fontchanger;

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

import com.talrolor.fontchanger.tasks.PreferencesBoldBehaviourTask;
import com.talrolor.fontchanger.tasks.PreferencesClockBehaviourTask;
import com.talrolor.fontchanger.tasks.PreferencesFontsLocationTask;
import com.talrolor.fontchanger.tasks.PreferencesRemoveFontChanger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Acts as both the settings screen and the shared preference change listener; the listener side is
 * active only between onResume and onPause.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The tag is the simple name of the platform base class, so log entries appear under
     * "PreferenceActivity" rather than this class's name.
     */
    private static final String TAG = PreferenceActivity.class.getSimpleName();
    /**
     * Set once in onCreate from Functions.updateLanguage and read in onConfigurationChanged; if it
     * is null there, the incoming configuration is left untouched.
     */
    private Locale mLocale;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title resource is used as a format pattern and receives the app name as its
        // argument.
        setTitle(String.format(getTitle().toString(), getString(R.string.app_name)));
        mLocale = Functions.updateLanguage(this);

        // Every findPreference lookup below depends on this resource having been loaded first, so
        // it must stay ahead of them.
        addPreferencesFromResource(R.xml.preferences);

        // Device-specific tweaks
        switch (Functions.getDeviceType()) {
            case ANDROID_ICS:
                // On this device type only the bold behaviour option is disabled; the other
                // special type below also disables quick reboot.
                findPreference(getString(R.string.pref_boldBehaviour)).setEnabled(false);
                break;
            case MIUI:
                findPreference(getString(R.string.pref_quickReboot)).setEnabled(false);
                findPreference(getString(R.string.pref_boldBehaviour)).setEnabled(false);
                break;
            default:
                Log.i(TAG, "No special device-specific settings to be applied");
                break;
        }

        // R.pref_remove
        Preference removePref = findPreference(getString(R.string.pref_remove));
        // Returning true marks the click as handled. The removal task starts only from the
        // positive button; the negative button's listener is empty, so cancelling just closes the
        // dialog.
        removePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                builder.setTitle(String.format(getString(R.string.dialogRemoveFontChangerTitle), getString(R.string.app_name)))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.dialogRemoveFontChangerMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new PreferencesRemoveFontChanger(Preferences.this).execute();
                    }
                })
                .setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create()
                .show();
                return true;
            }
        });

        // R.pref_fontsLocation
        EditTextPreference fontsLocationPreference = (EditTextPreference) findPreference(getString(R.string.pref_fontsLocation));
        fontsLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                new PreferencesFontsLocationTask(Preferences.this, newValue).execute();
                // Returning false keeps the previously stored location for now; the task stores
                // the new value itself once the folder has moved, so this thread does not wait.
                return false;
            }
        });

        // R.pref_previewText
        Preference previewTextPref = findPreference(getString(R.string.pref_previewText));
        previewTextPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final EditText editText = new EditText(Preferences.this);
                // Fills the field with the stored preview text, or with the default string
                // resource when nothing has been stored yet.
                editText.setText(preference.getSharedPreferences().getString(getResources().getString(R.string.pref_previewText), getResources().getString(R.string.pref_previewTextDefault)));
                AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                builder.setTitle(R.string.dialogSetPreviewTextTitle)
                       .setView(editText)
                       .setCancelable(true)
                       .setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // commit writes synchronously before the dialog closes. The change
                               // also reaches onSharedPreferenceChanged, but this key matches none
                               // of its branches.
                               preference.getEditor().putString(getResources().getString(R.string.pref_previewText), editText.getText().toString()).commit();
                               dialog.dismiss();
                           }
                       }).setNeutralButton(R.string.dialogButtonDefault, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The default is put into the field and then read back, so the
                               // stored value and the visible text stay the same.
                               editText.setText(R.string.pref_previewTextDefault);
                               preference.getEditor().putString(getResources().getString(R.string.pref_previewText), editText.getText().toString()).commit();
                               Toast.makeText(Preferences.this, R.string.toastCustomPreviewTextRestored, Toast.LENGTH_SHORT).show();
                           }
                       }).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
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

        // R.pref_customWebsite
        final Preference customWebsitePref = findPreference(getString(R.string.pref_customWebsite));
        // Derives the initial enabled state from the stored preview mode. For example, a stored
        // value of "Custom" enables the entry; any other value, including the default when nothing
        // is stored, disables it.
        customWebsitePref.setEnabled(getPreferenceManager().getSharedPreferences().getString(getResources().getString(R.string.pref_customisePreview), getResources().getString(R.string.pref_customisePreviewDefault)).equals("Custom"));
        customWebsitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final EditText editText = new EditText(Preferences.this);
                editText.setText(preference.getSharedPreferences().getString(getResources().getString(R.string.pref_customWebsite), getResources().getString(R.string.pref_customWebsiteDefault)));
                AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
                builder.setTitle(R.string.dialogSetCustomWebsiteTitle)
                       .setView(editText)
                       .setCancelable(true)
                       .setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                               String newURL = editText.getText().toString();
                               try {
                                   new URL(newURL); // Error-checking
                                   preference.getEditor().putString(getResources().getString(R.string.pref_customWebsite), newURL).commit();
                               } catch (MalformedURLException e) {
                                   Toast.makeText(Preferences.this, R.string.toastInvalidURL, Toast.LENGTH_SHORT).show();
                               }
                               dialog.dismiss();
                           }
                       }).setNeutralButton(R.string.dialogButtonDefault, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               // The default text is validated the same way as user input before
                               // it is stored. The restored toast is shown whether or not that
                               // validation passed.
                               editText.setText(R.string.pref_customWebsiteDefault);
                               String newURL = editText.getText().toString();
                               try {
                                   new URL(newURL); // Error-checking
                                   preference.getEditor().putString(getResources().getString(R.string.pref_customWebsite), newURL).commit();
                               } catch (MalformedURLException e) {
                                   Toast.makeText(Preferences.this, R.string.toastInvalidURL, Toast.LENGTH_SHORT).show();
                               }
                               Toast.makeText(Preferences.this, R.string.toastCustomWebsiteRestored, Toast.LENGTH_SHORT).show();
                           }
                       }).setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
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

        // R.pref_customisePreview
        final ListPreference customisePreviewPref = (ListPreference) findPreference(getString(R.string.pref_customisePreview));
        customisePreviewPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ListPreference values are Strings, so the cast holds. The comparison uses the
                // same literal as the start-up check, which keeps the two in agreement.
                String str = (String) newValue;
                if (str.equals("Custom")) {
                    customWebsitePref.setEnabled(true);
                    Toast.makeText(Preferences.this, R.string.toastCustomWebsiteExperimental, Toast.LENGTH_LONG).show();
                } else {
                    customWebsitePref.setEnabled(false);
                }
                // Returning true lets the list persist the newly chosen value.
                return true;
            }
        });

        // R.pref_about
        Preference aboutPref = findPreference(getString(R.string.pref_about));
        try {
            // Flag 0 requests only basic package data, which is enough for versionName.
            PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            switch(Functions.getDeviceType()) {
                case MIUI:
                    // The summary pattern takes two arguments: the version name and a mode suffix,
                    // which is empty for device types without a special mode.
                    aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), info.versionName, "(running in MIUI mode)"));
                    break;
                case GT540:
                    aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), info.versionName, "(running in GT540 mode)"));
                    break;
                default:
                    aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), info.versionName, ""));
                    break;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Font Changer: Preferences aboutPref", e.getMessage());
            // When the package lookup fails, "N/A" is shown in place of the version name and no
            // mode suffix is shown.
            aboutPref.setSummary(String.format(getString(R.string.pref_aboutSummary), "N/A", ""));
        }

        // R.pref_homepage
        Preference homepagePref = findPreference(getString(R.string.pref_homepage));
        homepagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each of the three link entries opens its page through ACTION_VIEW and returns
                // true to consume the click.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fontchanger-home.example/font-changer/"));
                startActivity(intent);
                return true;
            }
        });

        // R.pref_faq
        Preference faqPref = findPreference(getString(R.string.pref_faq));
        faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fontchanger-home.example/font-changer/faq/"));
                startActivity(intent);
                return true;
            }
        });

        // R.pref_support
        Preference supportPref = findPreference(getString(R.string.pref_support));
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
        // Registering here and unregistering in onPause keeps exactly one registration while the
        // screen is in the foreground. Preference writes made while the activity is paused do not
        // reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registration in onResume; otherwise the listener would keep receiving
        // changes after the screen leaves the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keep the user-selected locale across configuration changes
        if (mLocale != null) {
            // Overriding the incoming locale and the JVM default, then updating the base context's
            // resources, keeps strings in the stored language instead of the system one.
            newConfig.locale = mLocale;
            Locale.setDefault(mLocale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The keys are checked as an else-if chain, so each change triggers at most one action.
        // Keys not listed, such as the preview text, do nothing here.
        if (key.equals(getString(R.string.pref_language))) {
            // Relaunches the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so activities
            // above it in the task are cleared and the screens are rebuilt in the new language.
            startActivity(getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (key.equals(getString(R.string.pref_boldBehaviour)) && !Functions.isPrefHasBold(this)) {
            // The bold task starts only when the key matches and Functions.isPrefHasBold returns
            // false. Any change to the clock key starts its task unconditionally.
            new PreferencesBoldBehaviourTask(this).execute();
        } else if (key.equals(getString(R.string.pref_clockBehaviour))) {
            new PreferencesClockBehaviourTask(this).execute();
        }
    }

}
