/*
 * Holds constants shared across the app: request codes, the keys for intent extras, a log tag,
 * working directories, the FONT_TYPE kinds and the file paths of each font variant. The fields
 * below FONT_DEFAULT_GT540_FULL are static but not final, so any code can reassign them while the
 * app runs.
 */
package com.talrolor.fontchangerlite;

public class Strings {

    /**
     * Has to differ from REQUESTCODE_FONTCHOOSER (2) so that results from the two screens can be
     * told apart; Main uses it both to start the settings and to route their result.
     */
    public static final int REQUESTCODE_PREFERENCES = 1;
    public static final String EXTRAS_CHOSENFONT = "chosenFont";
    public static final String EXTRAS_FONTSLOCATIONCHANGED = "fontsLocationChanged";

    public static final String TAG = "FontChanger"; // for logging purposes
    /**
     * An absolute path on external storage, which the leading dot marks as a hidden directory.
     */
    public static final String DIR_EXT = "/sdcard/.fontchanger/"; // on sdcard
    public static final String DIR_SYS = "/system/fonts/";
    public static final String DIR_BACKUP = "/backup/";

    public static final String OLD_DENSITY = "density";

    /**
     * Five font kinds, one for each FONT_DEFAULT_* path below, which follow in the same order.
     */
    public enum FONT_TYPE {
        REGULAR, BOLD, MONO, CLOCK, GT540_FULL;
    }

    // start of default locations
    public static final String FONT_DEFAULT = "/system/fonts/DefaultFont.ttf";
    public static final String FONT_DEFAULT_BOLD = "/system/fonts/DefaultFont-Bold.ttf";
    public static final String FONT_DEFAULT_MONO = "/system/fonts/DefaultFont-Mono.ttf";
    public static final String FONT_DEFAULT_CLOCK = "/system/fonts/DefaultFont-Clockopia.ttf";
    public static final String FONT_DEFAULT_GT540_FULL = "/system/fonts/DefaultFontFull.ttf";

    /**
     * Not final, unlike REQUESTCODE_PREFERENCES, so it can be reassigned at run time.
     */
    public static int REQUESTCODE_FONTCHOOSER = 2; // for fontchooser
    public static String FONT_ANDROID = "/system/fonts/DroidSans.ttf";
    public static String FONT_ANDROID_BOLD = "/system/fonts/DroidSans-Bold.ttf";
    public static String FONT_ANDROID_MONO = "/system/fonts/DroidSansMono.ttf";
    public static String FONT_ANDROID_CLOCK = "/system/fonts/Clockopia.ttf";
    public static String FONT_ANDROID_ICS = "/system/fonts/Roboto-Regular.ttf";
    public static String FONT_ANDROID_ICS_BOLD = "/system/fonts/Roboto-Bold.ttf";
    /**
     * The mono and clock entries for this set point to the same files as FONT_ANDROID_MONO and
     * FONT_ANDROID_CLOCK.
     */
    public static String FONT_ANDROID_ICS_MONO = "/system/fonts/DroidSansMono.ttf";
    public static String FONT_ANDROID_ICS_CLOCK = "/system/fonts/Clockopia.ttf";

    public static String FONT_GT540 = "/system/fonts/SJSans.ttf";
    public static String FONT_GT540_BOLD = "/system/fonts/SJSans-Bold.ttf";
    public static String FONT_GT540_FULL = "/system/fonts/SJGothicFull.ttf";

    public static String FONT_MIUI = "/system/fonts/Arial.ttf";
    public static String FONT_MIUI_BOLD = "/system/fonts/Arial-Bold.ttf";

    /**
     * These paths are under /data/local/fonts rather than DIR_SYS.
     */
    public static String FONT_LEGACY = "/data/local/fonts/DroidSans.ttf";
    public static String FONT_LEGACY_BOLD = "/data/local/fonts/DroidSans-Bold.ttf";
    public static String FONT_LEGACY_DEF = "/data/local/fonts/DefaultFont.ttf";
    public static String FONT_LEGACY_DEF_BOLD = "/data/local/fonts/DefaultFont-Bold.ttf";
}
