/*
 * Holds fixed request codes, intent extra keys, directory paths and font file paths. It also
 * builds lookup tables that pair each system font file with a DefaultFont file in the same
 * /system/fonts directory. There is one table per font naming scheme, plus a combined table that
 * merges all four. All tables are built once in the static initializer, when the class loads, and
 * exposed read-only.
 */
package com.talrolor.fontchanger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// string constants not related to localization
public class Strings {
	
	// request codes and intent extras
	public static final int REQUESTCODE_PREFERENCES = 1;
	/**
	 * Holds 2, distinct from REQUESTCODE_PREFERENCES (1), so the two requests can be told apart by
	 * their code.
	 */
	public static  int REQUESTCODE_FONTCHOOSER = 2;
	public static final String EXTRAS_CHOSENFONT = "chosenFont";
	public static final String EXTRAS_FONTSLOCATIONCHANGED = "fontsLocationChanged";
	
	public static final String OLD_DENSITY = "density";
	// directories
	public static final String DIR_EXT = "/sdcard/.fontchanger/";
	public static final String DIR_BACKUP = "/backup/";
	/**
	 * Same prefix as every FONT_ path below except the legacy ones.
	 */
	public static final String DIR_SYS = "/system/fonts/";

	// supported fonts
	public static final String FONT_ANDROID = "/system/fonts/DroidSans.ttf";
	public static final String FONT_ANDROID_BOLD = "/system/fonts/DroidSans-Bold.ttf";
	public static final String FONT_ANDROID_MONO = "/system/fonts/DroidSansMono.ttf";
	public static final String FONT_ANDROID_CLOCK = "/system/fonts/Clockopia.ttf";
	public static final String FONT_ANDROID_ICS = "/system/fonts/Roboto-Regular.ttf";
	public static final String FONT_ANDROID_ICS_BOLD = "/system/fonts/Roboto-Bold.ttf";
	public static final String FONT_MIUI = "/system/fonts/Arial.ttf";
	public static final String FONT_MIUI_BOLD = "/system/fonts/Arial-Bold.ttf";
	public static final String FONT_GT540 = "/system/fonts/SJSans.ttf";
	public static final String FONT_GT540_BOLD = "/system/fonts/SJSans-Bold.ttf";
	public static final String FONT_GT540_FULL = "/system/fonts/SJGothicFull.ttf";
	/**
	 * Each DefaultFont path is a value in the maps below; FONT_DEFAULT is the target of four
	 * different system fonts, one per scheme, so the tables cannot be inverted one-to-one.
	 */
	public static final String FONT_DEFAULT = "/system/fonts/DefaultFont.ttf";
	public static final String FONT_DEFAULT_BOLD = "/system/fonts/DefaultFont-Bold.ttf";
	public static final String FONT_DEFAULT_MONO = "/system/fonts/DefaultFont-Mono.ttf";
	public static final String FONT_DEFAULT_CLOCK = "/system/fonts/DefaultFont-Clockopia.ttf";
	public static final String FONT_DEFAULT_GT540_FULL = "/system/fonts/DefaultFontFull.ttf";
	
	// legacy font locations
	public static final String FONT_LEGACY = "/data/local/fonts/DroidSans.ttf";
	/**
	 * Legacy paths sit under /data/local/fonts rather than DIR_SYS, and none of the maps below
	 * refers to them.
	 */
	public static final String FONT_LEGACY_BOLD = "/data/local/fonts/DroidSans-Bold.ttf";
	public static final String FONT_LEGACY_DEF = "/data/local/fonts/DefaultFont.ttf";
	public static final String FONT_LEGACY_DEF_BOLD = "/data/local/fonts/DefaultFont-Bold.ttf";

	// maps of each system font path to its corresponding default font path
	public static final Map<String, String> FONTS_ANDROID;
	public static final Map<String, String> FONTS_ANDROID_ICS;
	public static final Map<String, String> FONTS_MIUI;
	public static final Map<String, String> FONTS_GT540;
	public static final Map<String, String> FONTS;
	
	static {
		Map<String, String> mapTmp = new HashMap<String, String>();
		mapTmp.put(FONT_ANDROID, FONT_DEFAULT);
		mapTmp.put(FONT_ANDROID_BOLD, FONT_DEFAULT_BOLD);
		mapTmp.put(FONT_ANDROID_MONO, FONT_DEFAULT_MONO);
		mapTmp.put(FONT_ANDROID_CLOCK, FONT_DEFAULT_CLOCK);
		// Wrapping makes the table read-only to callers. mapTmp is then pointed at a fresh HashMap
		// rather than cleared, since clearing would also empty the table just published through
		// the wrapper.
		FONTS_ANDROID = Collections.unmodifiableMap(mapTmp);
		
		mapTmp = new HashMap<String, String>();
		mapTmp.put(FONT_ANDROID_ICS, FONT_DEFAULT);
		mapTmp.put(FONT_ANDROID_ICS_BOLD, FONT_DEFAULT_BOLD);
		// Mono and clock entries repeat unchanged in every scheme map, so each scheme covers those
		// two files.
		mapTmp.put(FONT_ANDROID_MONO, FONT_DEFAULT_MONO);
		mapTmp.put(FONT_ANDROID_CLOCK, FONT_DEFAULT_CLOCK);
		FONTS_ANDROID_ICS = Collections.unmodifiableMap(mapTmp);
		
		mapTmp = new HashMap<String, String>();
		mapTmp.put(FONT_MIUI, FONT_DEFAULT);
		mapTmp.put(FONT_MIUI_BOLD, FONT_DEFAULT_BOLD);
		mapTmp.put(FONT_ANDROID_MONO, FONT_DEFAULT_MONO);
		mapTmp.put(FONT_ANDROID_CLOCK, FONT_DEFAULT_CLOCK);
		FONTS_MIUI = Collections.unmodifiableMap(mapTmp);
		
		mapTmp = new HashMap<String, String>();
		mapTmp.put(FONT_GT540, FONT_DEFAULT);
		mapTmp.put(FONT_GT540_BOLD, FONT_DEFAULT_BOLD);
		// Only the GT540 scheme has a third font, which maps to its own default file.
		mapTmp.put(FONT_GT540_FULL, FONT_DEFAULT_GT540_FULL);
		mapTmp.put(FONT_ANDROID_MONO, FONT_DEFAULT_MONO);
		mapTmp.put(FONT_ANDROID_CLOCK, FONT_DEFAULT_CLOCK);
		FONTS_GT540 = Collections.unmodifiableMap(mapTmp);
	
		// Keys shared between schemes map to identical values, so putAll order doesn't change the
		// result. The union has 4 + 2 + 2 + 3 = 11 entries.
		mapTmp = new HashMap<String, String>();
		mapTmp.putAll(FONTS_ANDROID);
		mapTmp.putAll(FONTS_ANDROID_ICS);
		mapTmp.putAll(FONTS_MIUI);
		mapTmp.putAll(FONTS_GT540);
		FONTS = Collections.unmodifiableMap(mapTmp);
	}
}
