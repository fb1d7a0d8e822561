/*
 * Exercises the settings screen opened from Main's menu. Each test starts Main with one font, Foo,
 * and opens Preferences from the intent Main started for result. It taps entries through the
 * screen's own list, answers their dialogs and checks the effect on files under /system and the
 * card, the set-fonts table, the Basic rows and the activities started. Main's controller and the
 * settings intent are kept in fields, so a test can pause and resume Main or hand it the settings'
 * result. The helpers click, pick and type find dialogs by title and settle after each step.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolor.fontchanger.objects.Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

/** The settings' jobs, from Main's menu on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private static final String FONTS = "/sdcard/.fontchanger/";

	/**
	 * Kept as the controller rather than the activity, so tests can drive Main's lifecycle and
	 * rebuild it after a language change.
	 */
	private ActivityController<Main> mMain;
	/**
	 * Set by openSettings; receiveResult needs this exact intent to match Main's pending request.
	 */
	private Intent mSettingsIntent;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		Phone.putFont(FONTS, "Foo.ttf", "DejaVuSans-Oblique.ttf");
		mMain = Robolectric.buildActivity(Main.class).setup();
		Phone.settle();
	}

	/** Opens the settings from Main's menu. */
	private Preferences openSettings() {
		shadowOf(mMain.get()).clickMenuItem(R.id.menu_item_settings);
		mSettingsIntent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		// The settings activity is built from the intent Main started, as the system would launch
		// it.
		Preferences preferences = Robolectric.buildActivity(Preferences.class, mSettingsIntent).setup().get();
		Phone.settle();
		return preferences;
	}

	/** Clicks the entry with this key, as a tap on its row does. */
	static void click(PreferenceActivity screen, int key) {
		// The entry is found by identity among the list's items, because its row index depends on
		// how the screen is laid out.
		Object preference = screen.findPreference(screen.getString(key));
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) {
				// A click on the screen's list runs the entry's own click handling, which may open
				// its dialog; an unknown key ends in an AssertionError.
				list.performItemClick(null, i, i);
				Phone.settle();
				return;
			}
		throw new AssertionError("no entry " + screen.getString(key));
	}

	/** Picks an item of the list dialog that a ListPreference opened. */
	static void pick(String title, int item) {
		shadowOf(Phone.dialog(title)).clickOnItem(item);
		Phone.settle();
	}

	/**
	 * The dialog's custom view is the EditText; the text takes effect only when a button is
	 * pressed afterwards.
	 */
	private static void type(String title, String text) {
		((EditText) shadowOf(Phone.dialog(title)).getView()).setText(text);
	}

	private ListBasic basicTab() {
		return (ListBasic) mMain.get().getSupportFragmentManager().findFragmentByTag("basic");
	}

	private TextView previewOfFirstRow() {
		ListBasic basic = basicTab();
		// A fresh row is built on each call, so it reflects the settings as they are now.
		return (TextView) basic.getListAdapter().getView(0, null, basic.getListView()).findViewById(R.id.list_basic_row_bottomtext);
	}

	@Test
	public void screenOpensWithEveryEntryAndBoldBehaviourDisabledOnIcs() {
		Preferences preferences = openSettings();
		assertEquals("Font Changer Settings", preferences.getTitle().toString());
		int[] keys = { R.string.pref_language, R.string.pref_refresh, R.string.pref_quickReboot, R.string.pref_fontsLocation,
				R.string.pref_boldBehaviour, R.string.pref_clockBehaviour, R.string.pref_previewText, R.string.pref_previewTextColour,
				R.string.pref_customisePreview, R.string.pref_customWebsite, R.string.pref_remove, R.string.pref_about,
				R.string.pref_homepage, R.string.pref_faq, R.string.pref_support };
		// Every entry must be enabled except bold behaviour and custom website; the next test
		// shows the latter becoming enabled once a custom preview is chosen.
		for (int key : keys)
			assertTrue(preferences.getString(key), preferences.findPreference(preferences.getString(key)).isEnabled()
					== (key != R.string.pref_boldBehaviour && key != R.string.pref_customWebsite));
	}

	@Test
	public void fontsLocationMovesTheFolderRewritesSetFontsAndRefreshesTheBasicList() throws Exception {
		// A set-fonts row pointing into the old folder, which the move must rewrite.
		Main.mDataHelper.setSetFont("Roboto-Regular.ttf", FONTS + "Foo.ttf");
		Preferences preferences = openSettings();
		EditTextPreference location = (EditTextPreference) preferences.findPreference(preferences.getString(R.string.pref_fontsLocation));

		click(preferences, R.string.pref_fontsLocation);
		// The current folder without its trailing slash is refused with a toast, and nothing
		// moves.
		location.getEditText().setText("/sdcard/.fontchanger");
		Phone.press("Fonts location", DialogInterface.BUTTON_POSITIVE);
		assertEquals("The fonts folder could not be changed", ShadowToast.getTextOfLatestToast());

		// the screen does not wait for the move
		Phone.gate = new CountDownLatch(1);
		click(preferences, R.string.pref_fontsLocation);
		location.getEditText().setText("/sdcard/moved");
		Phone.dialog("Fonts location").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the looper runs here, not settle, so the move is still held at the gate and Foo.ttf
		// is still in the old folder.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(FONTS + "Foo.ttf").exists());
		Phone.gate.countDown();
		Phone.settle();
		// Once the gate opens, the whole old folder is gone, the backup folder has moved too, and
		// the stored location has no trailing slash.
		assertFalse(new File(FONTS).exists());
		assertTrue(new File("/sdcard/moved/Foo.ttf").exists());
		assertTrue(new File("/sdcard/moved/backup").isDirectory());
		assertEquals("/sdcard/moved", Functions.getPrefFontsLocation(preferences));
		assertEquals("/sdcard/moved/Foo.ttf", Phone.setFonts().get("Roboto-Regular.ttf"));

		// The target folder already holds Bar.
		Phone.putFont("/sdcard/existing/", "Bar.ttf", "DejaVuSerif.ttf");
		click(preferences, R.string.pref_fontsLocation);
		location.getEditText().setText("/sdcard/existing/");
		Phone.press("Fonts location", DialogInterface.BUTTON_POSITIVE);
		// Foo is moved in beside Bar, while the backup folder stays in /sdcard/moved.
		assertTrue(new File("/sdcard/existing/Foo.ttf").exists());
		assertTrue(new File("/sdcard/moved/backup").isDirectory());
		assertEquals("/sdcard/existing/Foo.ttf", Phone.setFonts().get("Roboto-Regular.ttf"));

		preferences.finish();
		// Main gets the screen's own result code and intent, which carry the location change; the
		// list then shows both fonts, with Foo's location ending in a slash.
		shadowOf(mMain.get()).receiveResult(mSettingsIntent, shadowOf(preferences).getResultCode(), shadowOf(preferences).getResultIntent());
		Phone.settle();
		assertEquals("Bar;Foo;", ListBasicTest.names(basicTab().getListAdapter()));
		assertEquals("/sdcard/existing/", ((Font) basicTab().getListAdapter().getItem(1)).getLocation());
	}

	@Test
	public void boldAndClockBehaviourCopyTheirFontAndOfferARestart() throws Exception {
		Preferences preferences = openSettings();
		// Each click toggles the clock entry: the first copies DefaultFont-Clockopia over
		// Clockopia and the second copies Roboto-Regular over it; each offers a restart, declined
		// here.
		click(preferences, R.string.pref_clockBehaviour);
		Phone.dialog("Restart");
		assertArrayEquals(Files.readAllBytes(Paths.get("/system/fonts/DefaultFont-Clockopia.ttf")),
				Files.readAllBytes(Paths.get("/system/fonts/Clockopia.ttf")));
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		click(preferences, R.string.pref_clockBehaviour);
		assertArrayEquals(Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf")),
				Files.readAllBytes(Paths.get("/system/fonts/Clockopia.ttf")));
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);

		// the entry is disabled on ICS, so the setting changes as the start-up check changes it
		Phone.putFont("/system/fonts/", "Roboto-Bold.ttf.new", "DejaVuSerif.ttf").renameTo(new File("/system/fonts/Roboto-Bold.ttf"));
		Functions.setPrefHasBold(preferences, false);
		// Writing the preference directly and settling lets the app react: true copies
		// Roboto-Regular over Roboto-Bold, false puts DefaultFont-Bold back, and each offers a
		// restart.
		Phone.prefs().edit().putBoolean("boldBehaviour", true).commit();
		Phone.settle();
		assertArrayEquals(Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf")),
				Files.readAllBytes(Paths.get("/system/fonts/Roboto-Bold.ttf")));
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		Phone.prefs().edit().putBoolean("boldBehaviour", false).commit();
		Phone.settle();
		assertArrayEquals(Files.readAllBytes(Paths.get("/system/fonts/DefaultFont-Bold.ttf")),
				Files.readAllBytes(Paths.get("/system/fonts/Roboto-Bold.ttf")));
		Phone.dialog("Restart");
	}

	@Test
	public void previewTextAndColourChangeTheBasicRows() {
		Preferences preferences = openSettings();
		click(preferences, R.string.pref_previewText);
		type("Preview text", "Hello");
		// OK saves the text, Cancel keeps the saved one, and the neutral button restores the
		// default text with a toast.
		Phone.press("Preview text", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Hello", previewOfFirstRow().getText().toString());

		click(preferences, R.string.pref_previewText);
		type("Preview text", "Ignored");
		Phone.press("Preview text", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Hello", previewOfFirstRow().getText().toString());

		click(preferences, R.string.pref_previewText);
		Phone.press("Preview text", DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Preview text restored", ShadowToast.getTextOfLatestToast());
		assertEquals("The quick brown fox jumps over the lazy dog", previewOfFirstRow().getText().toString());

		click(preferences, R.string.pref_previewTextColour);
		// Item 2 of the colour list gives red preview text.
		pick("Preview colour", 2);
		assertEquals(Color.RED, previewOfFirstRow().getCurrentTextColor());
	}

	@Test
	public void customPreviewShowsTheCheckedWebsiteInThePreviewDialog() {
		Preferences preferences = openSettings();
		click(preferences, R.string.pref_customisePreview);
		// Item 1 turns on the custom website with a warning toast and enables that entry.
		pick("Customise preview", 1);
		assertEquals("The custom website preview is experimental", ShadowToast.getTextOfLatestToast());
		assertTrue(preferences.findPreference(preferences.getString(R.string.pref_customWebsite)).isEnabled());

		click(preferences, R.string.pref_customWebsite);
		type("Custom website", "not a url");
		// Text that is not a URL is refused with a toast, while a valid URL is saved.
		Phone.press("Custom website", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
		click(preferences, R.string.pref_customWebsite);
		type("Custom website", "http://fonts.example/page");
		Phone.press("Custom website", DialogInterface.BUTTON_POSITIVE);

		Phone.contextItem(basicTab().getListView(), 0, "Preview");
		// The preview dialog's view is a WebView that loads the saved page.
		WebView page = (WebView) shadowOf(Phone.dialog("Preview of Foo")).getView();
		assertEquals("http://fonts.example/page", shadowOf(page).getLastLoadedUrl());
		// Its client answers a request for fontchanger-preview.ttf on the page's host with a
		// font/ttf response.
		assertEquals("font/ttf", shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "http://fonts.example/fontchanger-preview.ttf").getMimeType());
		Phone.press("Preview of Foo", DialogInterface.BUTTON_POSITIVE);

		click(preferences, R.string.pref_customWebsite);
		// The neutral button restores the default website and shows a toast.
		Phone.press("Custom website", DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Website restored", ShadowToast.getTextOfLatestToast());
		assertEquals("http://fontchanger-home.example/font-changer/preview/",
				Phone.prefs().getString("customWebsite", null));
	}

	@Test
	public void languageStartsMainAgainInTheChosenLocale() {
		Preferences preferences = openSettings();
		click(preferences, R.string.pref_language);
		// Item 2 switches to German: the settings start Main with FLAG_ACTIVITY_CLEAR_TOP, and a
		// Main built from that intent uses the de locale and translated tab labels.
		pick("Language", 2);
		Intent restart = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		mMain = Robolectric.buildActivity(Main.class, restart).setup();
		assertEquals("de", mMain.get().getResources().getConfiguration().locale.getLanguage());
		assertEquals("Einfach", mMain.get().getActionBar().getTabAt(0).getText());

		preferences = openSettings();
		click(preferences, R.string.pref_language);
		// The language dialog now has a German title, and item 1 switches back to English.
		pick("Sprache", 1);
		mMain = Robolectric.buildActivity(Main.class, shadowOf(preferences).getNextStartedActivity()).setup();
		assertEquals("Basic", mMain.get().getActionBar().getTabAt(0).getText());
	}

	@Test
	public void removeRestoresTheFontsAndDensityDeletesTheBackupsAndChecksAgainOnReturn() throws Exception {
		// The original bytes are read before anything is replaced.
		byte[] serif = Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf"));
		byte[] regular = Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf"));
		// DroidSerif gets a copy in the fonts folder's backup folder before it is replaced,
		// Roboto-Regular is replaced without one, and both are recorded as set.
		Files.copy(Paths.get("/system/fonts/DroidSerif-Regular.ttf"), Paths.get(FONTS + "backup/DroidSerif-Regular.ttf"));
		Files.copy(Paths.get(FONTS + "Foo.ttf"), Paths.get("/system/fonts/DroidSerif-Regular.ttf"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(FONTS + "Foo.ttf"), Paths.get("/system/fonts/Roboto-Regular.ttf"), StandardCopyOption.REPLACE_EXISTING);
		Main.mDataHelper.setSetFont("DroidSerif-Regular.ttf", FONTS + "Foo.ttf");
		Main.mDataHelper.setSetFont("Roboto-Regular.ttf", FONTS + "Foo.ttf");
		// A stored default density of 200, which removal must write back to build.prop.
		Phone.prefs().edit().putString("densityDefault", "200").commit();

		Preferences preferences = openSettings();
		click(preferences, R.string.pref_remove);
		Phone.press("Remove Font Changer", DialogInterface.BUTTON_POSITIVE);

		assertArrayEquals(serif, Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf")));
		assertArrayEquals(regular, Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf")));
		assertFalse(new File("/system/fonts/DefaultFont.ttf").exists());
		assertFalse(new File(FONTS + "backup").exists());
		assertTrue(new String(Files.readAllBytes(Paths.get("/system/build.prop"))).contains("ro.sf.lcd_density=200"));
		// Removal then asks to uninstall the app's own package and finishes the settings screen.
		Intent uninstall = shadowOf(preferences).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.talrolor.fontchanger", uninstall.getDataString());
		assertTrue(preferences.isFinishing());

		// Resuming Main runs the start-up check again, which recreates the DefaultFont backup that
		// removal deleted.
		mMain.pause().resume();
		Phone.settle();
		assertTrue(new File("/system/fonts/DefaultFont.ttf").exists());
	}

	@Test
	public void aboutShowsTheVersionAndTheLinksOpenTheirPages() {
		Preferences preferences = openSettings();
		// The summary ends with a space after the version.
		assertEquals("Version 1.0 ", preferences.findPreference(preferences.getString(R.string.pref_about)).getSummary().toString());
		int[] links = { R.string.pref_homepage, R.string.pref_faq, R.string.pref_support };
		String[] pages = { "http://fontchanger-home.example/font-changer/", "http://fontchanger-home.example/font-changer/faq/",
				"http://forum.xda-developers.com/showthread.php?t=874658" };
		// Each link entry starts a view intent for its own page, checked in order.
		for (int i = 0; i < links.length; i++) {
			click(preferences, links[i]);
			Intent page = shadowOf(preferences).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
	}
}
