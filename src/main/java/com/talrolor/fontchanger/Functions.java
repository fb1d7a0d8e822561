/*
 * Static helpers shared by the app's screens: locale setup, device and storage checks, turning a
 * font file name into a display name, a reboot prompt, and typed reads and writes of single
 * preferences. Every preference helper opens the same "<package>_preferences" file, so values
 * written here are seen by the other getters. The reboot prompt runs its commands on a background
 * thread through the shared Main.mCommandLine and reports back to the UI thread through a Handler.
 */
package com.talrolor.fontchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talrolor.fontchanger.objects.CommandLine;

import java.io.File;
import java.util.Locale;

/**
 * Bucket of little but generic functions
 */
public class Functions {

    /**
     * Log tag; isUSBDebuggingEnabled uses it when the setting is missing.
     */
    private static final String TAG = Functions.class.getSimpleName();

    /**
     * Categories that getDeviceType returns, checked in the order declared in getDeviceType, not
     * in this order.
     */
    public enum DeviceType {
        ANDROID,
        ANDROID_ICS,
        MIUI,
        GT540
    }

    /**
     * Sets the locale for the application (from the settings)
     *
     * @param context
     * @return the loaded {@link Locale}
     */
    public static Locale updateLanguage(Activity context) {
        // Reads the chosen language code; the stored value equal to pref_languageDefault means
        // "follow the system locale" rather than a real language code.
        String langToLoad = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_language), context.getString(R.string.pref_languageDefault));
        Locale locale;
        if (langToLoad.equals(context.getString(R.string.pref_languageDefault)))
            locale = Locale.getDefault();
        else
            locale = new Locale(langToLoad);

        // Writes the locale into the Activity's shared Resources configuration, so strings loaded
        // after this call use it; callers run it before inflating or reading text.
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return locale;
    }

    /**
     * Checks if an external storage is available
     *
     * @return true if external storage is available, false otherwise
     */
    public static boolean isExtPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the type of device
     *
     * @return One of {@link DeviceType}:
     *         ANDROID, ANDROID_ICS, MIUI, GT540
     */
    public static DeviceType getDeviceType() {
        // Order decides overlaps: a MIUI build returns MIUI even on Ice Cream Sandwich or later,
        // and a GT540 counts as GT540 only when its product is not a cyanogen build and the file
        // at Strings.FONT_GT540 exists; otherwise the API level picks ANDROID_ICS or ANDROID.
        if (Build.DISPLAY.toLowerCase().contains("miui"))
            return DeviceType.MIUI;
        else if (Build.MODEL.toLowerCase().contains("gt540") && !Build.PRODUCT.toLowerCase().contains("cyanogen") && new File(Strings.FONT_GT540).exists())
            return DeviceType.GT540;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return DeviceType.ANDROID_ICS;
        else
            return DeviceType.ANDROID;
    }

    /**
     * Turns a file base name into a display name: four names map to fixed titles, others get a
     * capital first letter and spaces at case and letter/non-letter boundaries. Examples:
     * "DroidSans" gives "Droid Sans", "ABCdef" gives "AB Cdef", "font2x" gives "Font 2 x"; ""
     * gives "". name must be non-null.
     */
    public static String getNameFromFile(String name) {
        String result = "";
        if (name.equals("tahoma"))
            result = "Tahoma";
        else if (name.equals("times"))
            result = "Times New Roman";
        else if (name.equals("trebuc"))
            result = "Trebuchet MS";
        else if (name.equals("verdana"))
            result = "Verdana";
        else {
            // Set when a space must follow the character being appended, as opposed to the cases
            // that insert a space before it.
            boolean space = false;
            for (int i = 0; i < name.length(); i++) {
                char current;
                // Branches are tried in order and only the first match applies, so an uppercase
                // pair (e.g. the "AB" in "ABC") is copied unchanged before the later
                // letter/non-letter tests run.
                if (i == 0 && Character.isLowerCase(name.charAt(i)))
                    current = Character.toUpperCase(name.charAt(0));
                else if (i != 0 && (Character.isUpperCase(name.charAt(i))) && (Character.isLowerCase(name.charAt(i - 1)))) {
                    result += " ";
                    current = name.charAt(i);
                } else if (i + 1 < name.length() && (Character.isUpperCase(name.charAt(i)) && Character.isUpperCase(name.charAt(i + 1))))
                    current = name.charAt(i);
                else if (i + 1 < name.length() && (Character.isLetter(name.charAt(i)) && !Character.isLetter(name.charAt(i + 1)) && !Character.isWhitespace(name.charAt(i + 1)))) {
                    // A letter followed by a non-letter, non-space character, such as "t" in "t2",
                    // gets a space after it.
                    space = true;
                    current = name.charAt(i);
                } else if (i + 1 < name.length() && (!Character.isLetter(name.charAt(i)) && !Character.isWhitespace(name.charAt(i)) && Character.isLetter(name.charAt(i + 1)))) {
                    // A non-letter, non-space character followed by a letter, such as "2" in "2x",
                    // gets a space after it.
                    space = true;
                    current = name.charAt(i);
                } else if (i != 0 && (i + 1 < name.length()) && Character.isUpperCase(name.charAt(i)) && Character.isUpperCase(name.charAt(i - 1)) && Character.isLowerCase(name.charAt(i + 1))) {
                    // The last capital of an uppercase run that starts a lowercase word begins a
                    // new word, as "C" in "ABCdef".
                    result += " ";
                    current = name.charAt(i);
                } else
                    current = name.charAt(i);
                result += current;
                // Appends the space after current and resets the flag so it affects only this
                // character.
                if (space) {
                    result += " ";
                    space = false;
                }
            }
        }
        return result;
    }

    /**
     * Checks if the current application is the full or the lite version
     *
     * @param context
     * @return true if it is the full version, false if it is the lite
     */
    public static boolean isFullVersion(Context context) {
        // Any package name containing "lite" counts as the lite build.
        return !context.getPackageName().contains("lite");
    }

    /**
     * Returns the dpi representation of the current device
     *
     * @param activity
     * @return the dpi of the current device
     */
    public static int getDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }

    /**
     * Shows an {@link AlertDialog} to the user and asks if the device should be rebooted now
     *
     * @param context
     * @param quick   boolean if an quick reboot should be done instead of a normal reboot
     */
    public static void reboot(final Context context, Boolean quick) {
        // Copied into a final local so the click listener and background thread can capture it; a
        // null quick means use the saved quick-reboot preference.
        final boolean quickRebootCopy;
        if (quick == null)
            quickRebootCopy = isPrefQuickReboot(context);
        else
            quickRebootCopy = quick;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialogRestartTitle)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.dialogRestartMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonRestartNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Indeterminate progress shown while the reboot commands run; dismissed
                        // only through the handler below.
                        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.progressMessageRebooting), true);
                        // Created inside onClick, so it is bound to the UI thread's looper and can
                        // dismiss the dialog there; the background thread must not touch the
                        // dialog directly.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                if (msg.what == 0)
                                    progressDialog.dismiss();
                            }
                        };
                        Thread background = new Thread(new Runnable() {
                            public void run() {
                                // Queues the reboot command on the shared command line, then
                                // send() executes it; message 0 is posted only after send()
                                // returns.
                                CommandLine commandLine = Main.mCommandLine;
                                commandLine.reboot(quickRebootCopy);
                                commandLine.send();
                                handler.sendEmptyMessage(0);
                            }
                        });
                        background.start();
                    }
                });
        builder.setNegativeButton(R.string.dialogButtonRestartLater, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks if USB debugging is enabled in the Android system settings
     *
     * @param context
     * @return true if USB debugging is enabled, false otherwise
     */
    public static boolean isUSBDebuggingEnabled(Context context) {
        // Overwritten on both paths: true only when ADB_ENABLED reads exactly 1, false when the
        // setting cannot be found.
        boolean value = true;
        try {
            value = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED) == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.w(TAG, e.getMessage());
            value = false;
        }
        return value;
    }

    /**
     * Returns the name/location of the stored fonts
     *
     * @param context
     * @return Absolute path to the font location
     */
    public static String getPrefFontsLocation(Context context) {
        // Falls back to "/sdcard/.fontchanger/" when no location has been saved.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/");
    }

    /**
     * Each boolean getter parses its default from a string resource; Boolean.parseBoolean yields
     * true only for "true" in any case, and any other text gives false.
     */
    public static boolean isPrefHasBold(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_hasBold), Boolean.parseBoolean(context.getString(R.string.pref_hasBoldDefault)));
    }

    public static void setPrefHasBold(Context context, boolean value) {
        // commit() writes synchronously, so a getter called right after sees the new value; its
        // success result is not checked.
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(context.getString(R.string.pref_hasBold), value);
        editor.commit();
    }

    public static boolean isPrefRefresh(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_refresh), Boolean.parseBoolean(context.getString(R.string.pref_refreshDefault)));
    }

    public static boolean isPrefQuickReboot(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_quickReboot), Boolean.parseBoolean(context.getString(R.string.pref_quickRebootDefault)));
    }

    public static boolean isPrefRemove(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_remove), Boolean.parseBoolean(context.getString(R.string.pref_removeDefault)));
    }

    public static void setPrefRemove(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(context.getString(R.string.pref_remove), value);
        editor.commit();
    }

    public static boolean isPrefBoldFontUseRegularWhenMissing(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_boldBehaviour), Boolean.parseBoolean(context.getString(R.string.pref_boldBehaviourDefault)));
    }

    public static boolean isPrefClockFontUseRegular(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_clockBehaviour), Boolean.parseBoolean(context.getString(R.string.pref_clockBehaviourDefault)));
    }

    public static boolean isPrefIgnoreUSBDebuggingDisabled(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.PrefIgnoreUSBDebuggingDisabled), Boolean.parseBoolean(context.getString(R.string.PrefIgnoreUSBDebuggingDisabledDefault)));
    }

    public static void setPrefIgnoreUSBDebuggingDisabled(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean(context.getString(R.string.PrefIgnoreUSBDebuggingDisabled), value);
        editor.commit();
    }
}
