/*
 * Drives Main's Basic tab through Phone: each test lays out the device folders, puts DejaVu copies
 * into the fonts folder, starts Main, then taps rows, dialog buttons and menu items. It then
 * checks the list, the bytes under /system/fonts, the set-fonts table and the reboot markers. The
 * helpers names, bytes and setFont are shared with PreferencesTest, which reads the Basic list the
 * same way. Every step that starts work ends in Phone.press, settle or waitFor, so the app's
 * background tasks have finished before the next assertion.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talrolor.fontchanger.objects.Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/** The Basic tab's jobs, run from Main on the stand-in phone. Fonts are drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListBasicTest {
	/**
	 * Default fonts folder on the card, with a trailing slash so file names can be appended
	 * directly; MainTest finds the backup folder under it.
	 */
	static final String FONTS = "/sdcard/.fontchanger/";

	/**
	 * Foo, Foo-Bold and Foo-Mono form one family and Bar a second, so the list reads "Bar;Foo;"
	 * with Bar at position 0 and Foo at 1; each file is a different DejaVu face, so byte
	 * comparisons tell them apart.
	 */
	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		Phone.putFont(FONTS, "Foo.ttf", "DejaVuSans-Oblique.ttf");
		Phone.putFont(FONTS, "Foo-Bold.ttf", "DejaVuSans-BoldOblique.ttf");
		Phone.putFont(FONTS, "Foo-Mono.ttf", "DejaVuSansMono-Oblique.ttf");
		Phone.putFont(FONTS, "Bar.ttf", "DejaVuSerif-Italic.ttf");
	}

	/**
	 * The Basic list is found by its fragment tag, and the cast fails if anything else is
	 * registered under that tag.
	 */
	static ListBasic basicTab(Main main) {
		return (ListBasic) main.getSupportFragmentManager().findFragmentByTag("basic");
	}

	/**
	 * Joins the row names in adapter order, each followed by a semicolon, e.g. "Bar;Foo;", and
	 * gives "" for an empty list; every item must be a Font.
	 */
	static String names(ListAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			names.append(((Font) adapter.getItem(i)).getName()).append(';');
		return names.toString();
	}

	static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/** Taps the font's row and applies it from the set dialog. */
	static void setFont(ListBasic basic, int position) {
		// The clicked view may be null here, and the position also serves as the row id.
		basic.getListView().performItemClick(null, position, position);
		// The set dialog's title is "Set " plus the row's name, read from the adapter so the title
		// matches the font at that position.
		Phone.press("Set " + ((Font) basic.getListAdapter().getItem(position)).getName(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listGroupsVariantsPreviewsEachFontAndRefreshes() throws Exception {
		// an empty file is no font that the host can tell from one
		Files.write(Paths.get(FONTS, "Broken.ttf"), new byte[0]);
		Main main = Phone.startMain();
		ListBasic basic = basicTab(main);

		// Five files give three rows: the Bold and Mono variants fold into Foo, and the empty
		// Broken.ttf still gets its own row, sorted between Bar and Foo.
		assertEquals("3 fonts found", ShadowToast.getTextOfLatestToast());
		assertEquals("Bar;Broken;Foo;", names(basic.getListAdapter()));
		Font foo = (Font) basic.getListAdapter().getItem(2);
		assertEquals("Foo-Bold.ttf", foo.getBoldFileName());
		assertEquals("Foo-Mono.ttf", foo.getMonoFileName());
		// A new row view is built for position 2 to read the preview text and colour the adapter
		// applies, here the defaults.
		TextView preview = (TextView) basic.getListAdapter().getView(2, null, basic.getListView()).findViewById(R.id.list_basic_row_bottomtext);
		assertEquals("The quick brown fox jumps over the lazy dog", preview.getText().toString());
		assertEquals(Color.WHITE, preview.getCurrentTextColor());
		// Broken stays in the list, but its preview line shows the load failure message instead of
		// the sample text.
		View broken = basic.getListAdapter().getView(1, null, basic.getListView());
		assertEquals("This font could not be loaded", ((TextView) broken.findViewById(R.id.list_basic_row_bottomtext)).getText().toString());

		Phone.putFont(FONTS, "Baz.ttf", "DejaVuSerif.ttf");
		// settle waits for the refresh's background scan before the toast and list are checked;
		// Baz sorts second.
		shadowOf(main).clickMenuItem(R.id.menu_item_refresh);
		Phone.settle();
		assertEquals("4 fonts found", ShadowToast.getTextOfLatestToast());
		assertEquals("Bar;Baz;Broken;Foo;", names(basic.getListAdapter()));
	}

	@Test
	public void withoutRefreshOnStartTheStoredListShowsAndTheInfoStaysAwayAfterContinue() throws Exception {
		Phone.startMain();
		// The first start shows the Info dialog, and its positive button dismisses it.
		Phone.press("Info", DialogInterface.BUTTON_POSITIVE);
		Phone.putFont(FONTS, "Baz.ttf", "DejaVuSerif.ttf");
		// With refresh off, the second start must not rescan, so Baz, added after the first start,
		// stays out of the list.
		Phone.prefs().edit().putBoolean("refresh", false).commit();

		Main again = Phone.startMain();
		assertEquals("Bar;Foo;", names(basicTab(again).getListAdapter()));
		// getShownDialogs keeps every dialog shown during the test, so exactly one Info dialog in
		// total means the second start did not show it again.
		int infoDialogs = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && "Info".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				infoDialogs++;
		assertEquals(1, infoDialogs);
	}

	@Test
	public void setFontCopiesTheFamilyOverTheSystemFontsRecordsItAndReboots() throws Exception {
		ListBasic basic = basicTab(Phone.startMain());
		// Position 1 is Foo.
		setFont(basic, 1);

		// The regular face goes to Roboto-Regular and also to Clockopia, the bold face to
		// Roboto-Bold and the mono face to DroidSansMono, and each copy ends with mode 644.
		assertArrayEquals(bytes(FONTS + "Foo.ttf"), bytes("/system/fonts/Roboto-Regular.ttf"));
		assertArrayEquals(bytes(FONTS + "Foo-Bold.ttf"), bytes("/system/fonts/Roboto-Bold.ttf"));
		assertArrayEquals(bytes(FONTS + "Foo-Mono.ttf"), bytes("/system/fonts/DroidSansMono.ttf"));
		assertArrayEquals(bytes(FONTS + "Foo.ttf"), bytes("/system/fonts/Clockopia.ttf"));
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/system/fonts/Roboto-Regular.ttf"))));
		// The table maps each replaced system font to the source path it was set from.
		assertEquals(FONTS + "Foo.ttf", Phone.setFonts().get("Roboto-Regular.ttf"));
		assertEquals(FONTS + "Foo-Bold.ttf", Phone.setFonts().get("Roboto-Bold.ttf"));

		Phone.press("Restart", DialogInterface.BUTTON_POSITIVE);
		// press settles only the app's tasks and looper, so waitFor polls, for a minute at most,
		// until /system/reboot.log appears.
		Phone.waitFor(() -> new File("/system/reboot.log").exists());
	}

	@Test
	public void quickRebootKillsTheSystemServerInstead() throws Exception {
		// A copy of sleep named system_server, run for 300 seconds, gives the quick reboot a live
		// process to end.
		File systemServer = new File("/tmp/fontchanger-test/system_server");
		systemServer.getParentFile().mkdirs();
		Files.copy(Paths.get("/bin/sleep"), systemServer.toPath(), StandardCopyOption.REPLACE_EXISTING);
		systemServer.setExecutable(true);
		Process process = new ProcessBuilder(systemServer.getPath(), "300").start();
		// The preference is written before Main starts.
		Phone.prefs().edit().putBoolean("quickReboot", true).commit();
		ListBasic basic = basicTab(Phone.startMain());
		// Row 0 is Bar; which font is set does not matter here.
		setFont(basic, 0);

		Phone.press("Restart", DialogInterface.BUTTON_POSITIVE);
		// The process must die and no reboot.log may be written, so the quick reboot took the
		// place of the full one.
		Phone.waitFor(() -> !process.isAlive());
		assertFalse(new File("/system/reboot.log").exists());
	}

	@Test
	public void setFontWithoutSpaceOrCardCopiesNothing() throws Exception {
		ListBasic basic = basicTab(Phone.startMain());
		// A smaller Roboto-Regular.ttf, so that setting Foo needs more space than it frees
		Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Oblique.ttf"),
				Paths.get("/system/fonts/Roboto-Regular.ttf"), StandardCopyOption.REPLACE_EXISTING);
		// Kept to prove that neither refused attempt touched the file.
		byte[] regular = bytes("/system/fonts/Roboto-Regular.ttf");

		// 10 blocks beyond the 1 MiB margin
		ShadowStatFs.registerStats("/system", 300, 266, 266);
		setFont(basic, 1);
		// With 266 available blocks of ShadowStatFs.BLOCK_SIZE (4096) bytes, 1,089,536 bytes minus
		// the 1 MiB margin leaves 40,960 bytes, so the message must end " only 40 KiB are
		// available.".
		assertTrue(String.valueOf(shadowOf(Phone.dialog("Not enough space")).getMessage())
				.endsWith(" only " + (266 * ShadowStatFs.BLOCK_SIZE - 1024 * 1024) / 1024 + " KiB are available."));
		// With the card removed, the app refuses with "No SD card", and the system file still
		// holds its earlier bytes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		setFont(basic, 1);
		Phone.dialog("No SD card");
		assertArrayEquals(regular, bytes("/system/fonts/Roboto-Regular.ttf"));
	}

	@Test
	public void previewShowsTheFontFromTheMenuAndReturnsToTheSetDialog() {
		ListBasic basic = basicTab(Phone.startMain());
		// Opened from the context menu, the preview dialog closes on its positive button.
		Phone.contextItem(basic.getListView(), 1, "Preview");
		Phone.press("Preview of Foo", DialogInterface.BUTTON_POSITIVE);

		basic.getListView().performItemClick(null, 1, 1);
		// The set dialog's neutral button opens the preview, and after the preview closes the set
		// dialog must be showing again.
		Phone.press("Set Foo", DialogInterface.BUTTON_NEUTRAL);
		Phone.press("Preview of Foo", DialogInterface.BUTTON_POSITIVE);
		Phone.dialog("Set Foo");
	}

	@Test
	public void renameMovesTheFilesAndTheStoredRowsIncludingSetFonts() {
		ListBasic basic = basicTab(Phone.startMain());
		setFont(basic, 1);
		// Declining the restart leaves Foo recorded as set, so the rename must also rewrite the
		// set-fonts rows.
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);

		Phone.contextItem(basic.getListView(), 1, "Rename");
		AlertDialog rename = Phone.dialog("Rename Foo");
		((EditText) shadowOf(rename).getView()).setText("New Name");
		// The files take the name without the space, "NewName", while the row keeps "New Name".
		Phone.press("Rename Foo", DialogInterface.BUTTON_POSITIVE);

		for (String file : new String[] { "NewName.ttf", "NewName-Bold.ttf", "NewName-Mono.ttf" })
			assertTrue(file, new File(FONTS + file).exists());
		assertFalse(new File(FONTS + "Foo.ttf").exists());
		assertEquals("Bar;New Name;", names(basic.getListAdapter()));
		List<Font> stored = new ArrayList<Font>();
		// selectAllFonts fills the list from the database in the same order as the rows, so index
		// 1 is the renamed font.
		Main.mDataHelper.selectAllFonts(stored);
		assertEquals("NewName.ttf", stored.get(1).getRegularFileName());
		assertEquals(FONTS + "NewName.ttf", Phone.setFonts().get("Roboto-Regular.ttf"));
		assertEquals(FONTS + "NewName-Bold.ttf", Phone.setFonts().get("Roboto-Bold.ttf"));

		// a font whose file is gone keeps its name
		new File(FONTS + "Bar.ttf").delete();
		Phone.contextItem(basic.getListView(), 0, "Rename");
		((EditText) shadowOf(Phone.dialog("Rename Bar")).getView()).setText("Other");
		Phone.press("Rename Bar", DialogInterface.BUTTON_POSITIVE);
		// With Bar.ttf gone, the rename changes neither the list nor the stored file name.
		assertEquals("Bar;New Name;", names(basic.getListAdapter()));
		stored.clear();
		Main.mDataHelper.selectAllFonts(stored);
		assertEquals("Bar.ttf", stored.get(0).getRegularFileName());
	}

	@Test
	public void deleteRemovesTheFilesAndTheRow() {
		ListBasic basic = basicTab(Phone.startMain());
		Phone.contextItem(basic.getListView(), 1, "Delete");
		// All three files of the family go with the row, leaving only Bar.
		Phone.press("Delete Foo", DialogInterface.BUTTON_POSITIVE);

		assertFalse(new File(FONTS + "Foo.ttf").exists());
		assertFalse(new File(FONTS + "Foo-Bold.ttf").exists());
		assertFalse(new File(FONTS + "Foo-Mono.ttf").exists());
		assertEquals("Bar;", names(basic.getListAdapter()));
	}

	@Test
	public void defaultsCopyTheDefaultFontsBackAndOfferARestart() throws Exception {
		// Read before Main starts, because starting backs up these bytes and setting Foo then
		// overwrites them.
		byte[] regular = bytes("/system/fonts/Roboto-Regular.ttf");
		Main main = Phone.startMain();
		setFont(basicTab(main), 1);
		// The restart is declined so the defaults menu item can be used next.
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);

		shadowOf(main).clickMenuItem(R.id.menu_item_defaults);
		Phone.press("Default fonts", DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(regular, bytes("/system/fonts/Roboto-Regular.ttf"));
		// After the defaults are restored, the set-font entry holds an empty string, and a restart
		// is offered again.
		assertEquals("", Phone.setFonts().get("Roboto-Regular.ttf"));
		Phone.dialog("Restart");
	}

	@Test
	public void aMovedFontsLocationFromTheSettingsRefreshesTheBasicList() throws Exception {
		Main main = Phone.startMain();
		Phone.putFont("/sdcard/elsewhere/", "Qux.ttf", "DejaVuSerif.ttf");
		// The preference is written directly; only the settings result carrying
		// fontsLocationChanged true makes Main reload, and the list then holds just Qux.
		Phone.prefs().edit().putString("fontsLocation", "/sdcard/elsewhere/").commit();

		shadowOf(main).clickMenuItem(R.id.menu_item_settings);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("fontsLocationChanged", true));
		Phone.settle();
		assertEquals("Qux;", names(basicTab(main).getListAdapter()));
	}
}
