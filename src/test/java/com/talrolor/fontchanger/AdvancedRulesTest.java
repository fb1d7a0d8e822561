/*
 * Runs the Advanced tab's start-up and restore tasks directly on files under /system/fonts and the
 * backup folder. setUp gives each test a fresh Phone, a FragmentActivity and new static
 * Main.mCommandLine and Main.mDataHelper before any task is built. Each task is executed and
 * Phone.settle() is called before anything is checked through Phone.setFonts() and file contents.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;

import com.talrolor.fontchanger.objects.CommandLine;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.tasks.AdvancedRestoreFontTask;
import com.talrolor.fontchanger.tasks.AdvancedStartUpTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules that the Advanced tab's jobs rest on, on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedRulesTest {
	/**
	 * The doubled slash names the same folder as a single one would.
	 */
	private static final String BACKUP = "/sdcard/.fontchanger//backup/";
	private FragmentActivity mActivity;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Main.mCommandLine = new CommandLine();
		Main.mDataHelper = new DataHelper(mActivity);
	}

	@Test
	public void startUpKeepsPlainFontFilesAndDropsLinksDefaultCopiesAndRowsOfGoneFonts() throws Exception {
		// Adds a font with an upper-case extension, a DefaultFont copy, a non-font XML file and a
		// symbolic link that has its own backup; rows are stored for the link, for a font that
		// does not exist and for Roboto-Bold.
		Phone.putFont("/system/fonts/", "Upper.TTF", "DejaVuSans.ttf");
		Phone.putFont("/system/fonts/", "DefaultFont.ttf", "DejaVuSans.ttf");
		Files.write(Paths.get("/system/fonts/fonts.xml"), "<familyset/>".getBytes());
		Files.createSymbolicLink(Paths.get("/system/fonts/Link.ttf"), Paths.get("/system/fonts/Roboto-Regular.ttf"));
		Phone.putFont(BACKUP, "Link.ttf", "DejaVuSans.ttf");
		Main.mDataHelper.setSetFont("Link.ttf", "/sdcard/a.ttf");
		Main.mDataHelper.setSetFont("Gone.ttf", "/sdcard/a.ttf");
		Main.mDataHelper.setSetFont("Roboto-Bold.ttf", "/sdcard/b.ttf");

		Cursor cursor = Main.mDataHelper.getSetFonts();
		new AdvancedStartUpTask(mActivity, cursor).execute();
		Phone.settle();

		// Of the added files only Upper.TTF is listed, and the DefaultFont copy and fonts.xml are
		// not. The rows of Link.ttf and Gone.ttf are dropped, while Roboto-Bold keeps its path
		// because its file is still there.
		assertEquals("{Clockopia.ttf=, DroidSansMono.ttf=, DroidSerif-Regular.ttf=, Roboto-Bold.ttf=/sdcard/b.ttf, "
				+ "Roboto-Regular.ttf=, Upper.TTF=}", Phone.setFonts().toString());
		assertFalse(new File(BACKUP + "Link.ttf").exists());
	}

	@Test
	public void restoreTakesTheDefaultCopyOfADeviceFontAndTheBackupOfAnyOther() throws Exception {
		Phone.putFont("/system/fonts/", "DefaultFont.ttf", "DejaVuSans-ExtraLight.ttf");
		Phone.putFont(BACKUP, "DroidSerif-Regular.ttf", "DejaVuSerif-Italic.ttf");
		Main.mDataHelper.setSetFont("DroidSerif-Regular.ttf", "/sdcard/a.ttf");
		Main.mDataHelper.setSetFont("Roboto-Regular.ttf", "/sdcard/a.ttf");

		for (int row = 0; row < 2; row++) {
			// A fresh cursor is read for each pass, since the previous restore may have changed
			// the rows.
			Cursor cursor = Main.mDataHelper.getSetFonts();
			cursor.moveToPosition(row);
			new AdvancedRestoreFontTask(mActivity, cursor).execute();
			Phone.settle();
		}

		// DroidSerif-Regular comes back from its backup; Roboto-Regular has none and takes the
		// bytes of DefaultFont.ttf.
		assertArrayEquals(Files.readAllBytes(Paths.get(BACKUP + "DroidSerif-Regular.ttf")),
				Files.readAllBytes(Paths.get("/system/fonts/DroidSerif-Regular.ttf")));
		assertArrayEquals(Files.readAllBytes(Paths.get("/system/fonts/DefaultFont.ttf")),
				Files.readAllBytes(Paths.get("/system/fonts/Roboto-Regular.ttf")));
	}
}
