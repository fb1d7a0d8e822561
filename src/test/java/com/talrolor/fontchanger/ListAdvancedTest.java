/*
 * Runs the Advanced tab through Main: listing system fonts, choosing a file in FontChooser,
 * setting, previewing, restoring one font and restoring all. Each test starts a fresh Phone with
 * Foo.ttf in the fonts folder. advancedTab starts Main and opens the tab, choose goes through the
 * chooser activity and hands its result back to Main, and rows reads every list row back as text.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolor.fontchanger.fontchooser.FontChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The Advanced tab's jobs and the font chooser, run from Main on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class ListAdvancedTest {
	private static final String FONTS = "/sdcard/.fontchanger/";
	/**
	 * FONTS already ends in a slash, so this path has a doubled one, naming the same folder.
	 */
	private static final String BACKUP = FONTS + "/backup/";

	private Main mMain;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		Phone.putFont(FONTS, "Foo.ttf", "DejaVuSerif-Bold.ttf");
	}

	/** Starts Main and opens the Advanced tab. */
	private ListAdvanced advancedTab() {
		mMain = Phone.startMain();
		ActionBar actionBar = mMain.getActionBar();
		// Tab index 1 is the Advanced tab, whose fragment is then found by its tag.
		actionBar.selectTab(actionBar.getTabAt(1));
		Phone.settle();
		return (ListAdvanced) mMain.getSupportFragmentManager().findFragmentByTag("advanced");
	}

	/** Each row as "font>>setTo". */
	private static String rows(ListAdvanced advanced) {
		StringBuilder rows = new StringBuilder();
		ListAdapter adapter = advanced.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, advanced.getListView());
			// Joined, the top and bottom texts read as "Clockopia.ttf>> " for an unset font, and
			// the set path follows ">> " once a font is set.
			rows.append(((TextView) row.findViewById(R.id.list_advanced_row_toptext)).getText())
					.append(((TextView) row.findViewById(R.id.list_advanced_row_bottomtext)).getText()).append(';');
		}
		return rows.toString();
	}

	private static int advancedInfoDialogs() {
		int count = 0;
		// Counts every dialog shown so far, not just the open ones, so a second info dialog would
		// raise the count.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith("Here each system font"))
				count++;
		return count;
	}

	/** Taps the row, picks the file in the font chooser and hands the result back to the tab. */
	private void choose(ListAdvanced advanced, int position, String file) {
		// Tapping a row starts FontChooser for a result, and the chooser activity is built from
		// that very intent.
		advanced.getListView().performItemClick(null, position, position);
		Intent chooserIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
		FontChooser chooser = Robolectric.buildActivity(FontChooser.class, chooserIntent).setup().get();
		ListView files = chooser.getListView();
		for (int i = 0; i < files.getCount(); i++)
			if (((File) files.getItemAtPosition(i)).getName().equals(file))
				files.performItemClick(null, i, i);
		// The file click must end the chooser with RESULT_OK before its result intent is passed to
		// Main.
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(mMain).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		Phone.settle();
	}

	/** Sets DroidSerif-Regular.ttf (row 2) to Foo.ttf. */
	private void setDroidSerif(ListAdvanced advanced) {
		choose(advanced, 2, "Foo.ttf");
		Phone.press("Set DroidSerif-Regular.ttf", DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listShowsThePlainSystemFontsDropsGoneOnesAndInfoStaysAwayAfterContinue() throws Exception {
		// Adds a symbolic link and a backed-up Gone.ttf; the row for Gone.ttf is stored after Main
		// starts and before the Advanced tab opens.
		Files.createSymbolicLink(Paths.get("/system/fonts/Link.ttf"), Paths.get("/system/fonts/Roboto-Regular.ttf"));
		Phone.putFont(BACKUP, "Gone.ttf", "DejaVuSans.ttf");
		mMain = Phone.startMain();
		Main.mDataHelper.setSetFont("Gone.ttf", FONTS + "Foo.ttf");
		ActionBar actionBar = mMain.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(1));
		Phone.settle();
		ListAdvanced advanced = (ListAdvanced) mMain.getSupportFragmentManager().findFragmentByTag("advanced");

		// Only the plain default fonts appear as rows, none of them set; the link is left out, and
		// Gone.ttf's row and backup are removed.
		assertEquals("Clockopia.ttf>> ;DroidSansMono.ttf>> ;DroidSerif-Regular.ttf>> ;Roboto-Bold.ttf>> ;Roboto-Regular.ttf>> ;",
				rows(advanced));
		assertFalse(new File(BACKUP + "Gone.ttf").exists());
		assertEquals(1, advancedInfoDialogs());
		// After Info's positive button, starting Main and opening the tab again shows no second
		// info dialog.
		Phone.press("Info", DialogInterface.BUTTON_POSITIVE);
		advancedTab();
		assertEquals(1, advancedInfoDialogs());
	}

	@Test
	public void fontChooserListsFoldersThenFontsMovesUpAndKeepsTheHiddenChoice() throws Exception {
		ListAdvanced advanced = advancedTab();
		// Adds a hidden font and a font to delete later, after the tab opened but before the
		// chooser lists the folder.
		Phone.putFont(FONTS, ".Hidden.ttf", "DejaVuSans.ttf");
		Phone.putFont(FONTS, "Gone.ttf", "DejaVuSans.ttf");
		advanced.getListView().performItemClick(null, 0, 0);
		Intent chooserIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(FontChooser.class.getName(), chooserIntent.getComponent().getClassName());
		ActivityController<FontChooser> controller = Robolectric.buildActivity(FontChooser.class, chooserIntent).setup();
		FontChooser chooser = controller.get();
		ListView files = chooser.getListView();

		// The chooser opens on the fonts folder, titled without its trailing slash.
		assertEquals(FONTS.substring(0, FONTS.length() - 1), chooser.getTitle().toString());
		// Folders come first, then fonts; the hidden file is listed while hidden files are shown.
		assertEquals("[backup, .Hidden.ttf, Foo.ttf, Gone.ttf]", names(files));
		assertEquals(R.drawable.ic_files_directory, shadowOf(((ImageView) files.getAdapter().getView(0, null, files)
				.findViewById(R.id.fontpicker_row_icon)).getDrawable()).getCreatedFromResId());
		// Menu item 0 hides hidden files, and the list is fetched again after the toggle.
		shadowOf(chooser).clickMenuItem(0);
		assertEquals("[backup, Foo.ttf, Gone.ttf]", names(files = chooser.getListView()));

		new File(FONTS + "Gone.ttf").delete();
		// Gone.ttf was deleted after the listing, so tapping it gives the folder toast instead of
		// a result.
		files.performItemClick(null, 2, 2);
		assertEquals("This folder cannot be opened", ShadowToast.getTextOfLatestToast());

		// The button moves one folder up; the parent of /sdcard is the root, and the third click
		// leaves the title there.
		chooser.findViewById(R.id.fontpicker_button).performClick();
		assertEquals("/sdcard", chooser.getTitle().toString());
		chooser.findViewById(R.id.fontpicker_button).performClick();
		chooser.findViewById(R.id.fontpicker_button).performClick();
		assertEquals("/", chooser.getTitle().toString());
		assertTrue(ShadowToast.showedToast("This folder cannot be opened"));
		// Pausing the chooser keeps the hidden-files choice, so a new chooser built from the same
		// intent lists no hidden file.
		controller.pause();

		FontChooser again = Robolectric.buildActivity(FontChooser.class, chooserIntent).setup().get();
		assertFalse(names(again.getListView()).contains(".Hidden.ttf"));
	}

	private static String names(ListView files) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.getCount(); i++)
			names.add(((File) files.getItemAtPosition(i)).getName());
		return names.toString();
	}

	@Test
	public void setBacksUpAFontWithoutDefaultCopyOnceThenCopiesTheChosenFileOverIt() throws Exception {
		byte[] serif = Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf"));
		ListAdvanced advanced = advancedTab();
		choose(advanced, 2, "Foo.ttf");
		AlertDialog confirm = Phone.dialog("Set DroidSerif-Regular.ttf");
		assertEquals("Replace DroidSerif-Regular.ttf with Foo.ttf?", shadowOf(confirm).getMessage().toString());
		// The neutral button opens a preview titled with the chosen file.
		Phone.press("Set DroidSerif-Regular.ttf", DialogInterface.BUTTON_NEUTRAL);
		// the confirmation comes back only once the preview closes
		assertNull(Phone.findDialog("Set DroidSerif-Regular.ttf"));
		Phone.press("Preview of Foo.ttf", DialogInterface.BUTTON_POSITIVE);
		Phone.press("Set DroidSerif-Regular.ttf", DialogInterface.BUTTON_POSITIVE);

		// The first set of a font without a DefaultFont copy saves the original to the backup
		// folder, copies the chosen file over it, and shows the file's path in the row.
		assertArrayEquals(serif, Files.readAllBytes(Paths.get(BACKUP + "DroidSerif-Regular.ttf")));
		assertArrayEquals(Files.readAllBytes(Paths.get(FONTS + "Foo.ttf")), Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf")));
		assertTrue(rows(advanced).contains("DroidSerif-Regular.ttf>> " + FONTS + "Foo.ttf;"));
		// Closes the restart offer that follows a successful set.
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);

		Phone.putFont(FONTS, "Bar.ttf", "DejaVuSans.ttf");
		choose(advanced, 2, "Bar.ttf");
		Phone.press("Set DroidSerif-Regular.ttf", DialogInterface.BUTTON_POSITIVE);
		// A second set over the already backed-up font leaves the backup holding the original, not
		// Foo.ttf.
		assertArrayEquals(serif, Files.readAllBytes(Paths.get(BACKUP + "DroidSerif-Regular.ttf")));
		Phone.dialog("Restart");
	}

	@Test
	public void setFailsWithAToastForAGoneFontAndWithADialogWithoutSpace() throws Exception {
		ListAdvanced advanced = advancedTab();
		// /system gets 100 blocks with none free or available, so the copy cannot fit.
		ShadowStatFs.registerStats("/system", 100, 0, 0);
		choose(advanced, 4, "Foo.ttf");
		Phone.press("Set Roboto-Regular.ttf", DialogInterface.BUTTON_POSITIVE);
		Phone.dialog("Not enough space");

		// A listed system font deleted before the set makes the set fail with a toast, and its row
		// is gone afterwards.
		new File("/system/fonts/Roboto-Bold.ttf").delete();
		choose(advanced, 3, "Foo.ttf");
		Phone.press("Set Roboto-Bold.ttf", DialogInterface.BUTTON_POSITIVE);
		assertEquals("The font could not be set", ShadowToast.getTextOfLatestToast());
		assertFalse(rows(advanced).contains("Roboto-Bold.ttf"));
	}

	@Test
	public void previewShowsTheSystemFontFromTheContextMenu() {
		ListAdvanced advanced = advancedTab();
		// Row 0 is Clockopia.ttf, and Preview in its context menu opens a dialog titled with that
		// file.
		Phone.contextItem(advanced.getListView(), 0, "Preview");
		Phone.dialog("Preview of Clockopia.ttf");
	}

	@Test
	public void restoreCopiesBackFromTheBackupAndIsOfferedOnlyForSetFonts() throws Exception {
		byte[] serif = Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf"));
		ListAdvanced advanced = advancedTab();
		setDroidSerif(advanced);
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);

		Phone.contextItem(advanced.getListView(), 2, "Restore");
		// Restore copies the backup back and resets the row's path to empty.
		Phone.press("Restore DroidSerif-Regular.ttf", DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(serif, Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf")));
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rows(advanced).contains(";DroidSerif-Regular.ttf>> ;"));
		// Phone.contextItem fails with an AssertionError when the item is missing, which is the
		// outcome expected here. The IllegalStateException is not caught by this block, so a
		// Restore still on offer fails the test. The context menu left open is then dismissed.
		try {
			Phone.contextItem(advanced.getListView(), 2, "Restore");
			throw new IllegalStateException("Restore offered for a font that is no longer set");
		} catch (AssertionError expected) {
			ShadowDialog.getLatestDialog().dismiss();
		}

		setDroidSerif(advanced);
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		// With the backup deleted, Restore shows a toast instead of copying.
		new File(BACKUP + "DroidSerif-Regular.ttf").delete();
		Phone.contextItem(advanced.getListView(), 2, "Restore");
		Phone.press("Restore DroidSerif-Regular.ttf", DialogInterface.BUTTON_POSITIVE);
		assertEquals("The font could not be restored", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreAllRestoresEverySetFontInOneGoAndDoesNothingWhenNoneIsSet() throws Exception {
		byte[] serif = Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf"));
		byte[] regular = Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf"));
		ListAdvanced advanced = advancedTab();
		shadowOf(mMain).clickMenuItem(R.id.menu_item_defaults);
		// With no font set, restoring all opens no restart dialog.
		Phone.press("Restore all fonts", DialogInterface.BUTTON_POSITIVE);
		assertNull(Phone.findDialog("Restart"));

		setDroidSerif(advanced);
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		choose(advanced, 4, "Foo.ttf");
		Phone.press("Set Roboto-Regular.ttf", DialogInterface.BUTTON_POSITIVE);
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		shadowOf(mMain).clickMenuItem(R.id.menu_item_defaults);
		Phone.press("Restore all fonts", DialogInterface.BUTTON_POSITIVE);

		// Both set fonts are restored in one go, and no row shows a path in the fonts folder any
		// more.
		assertArrayEquals(serif, Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf")));
		assertArrayEquals(regular, Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf")));
		assertFalse(rows(advanced).contains(FONTS));
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);

		// a set font whose backup is gone cannot be restored, so it stays set
		setDroidSerif(advanced);
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
		new File(BACKUP + "DroidSerif-Regular.ttf").delete();
		shadowOf(mMain).clickMenuItem(R.id.menu_item_defaults);
		Phone.press("Restore all fonts", DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows(advanced).contains("DroidSerif-Regular.ttf>> " + FONTS + "Foo.ttf;"));
		assertNull(Phone.findDialog("Restart"));
	}
}
