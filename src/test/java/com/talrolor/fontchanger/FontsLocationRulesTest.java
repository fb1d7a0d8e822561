/*
 * Moves the fonts folder with PreferencesFontsLocationTask and checks the integer the task returns
 * in each case. Every test starts with a fresh Phone, a Preferences activity, a new
 * Main.mDataHelper and Foo.ttf in the current folder.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.tasks.PreferencesFontsLocationTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The branches of a fonts-location change, from /sdcard/.fontchanger/ holding Foo.ttf. */
@RunWith(RobolectricTestRunner.class)
public class FontsLocationRulesTest {
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		mActivity = Robolectric.buildActivity(Preferences.class).setup().get();
		Main.mDataHelper = new DataHelper(mActivity);
		Phone.putFont("/sdcard/.fontchanger/", "Foo.ttf", "DejaVuSans.ttf");
	}

	/**
	 * Runs the task, blocks on get() for its result, then settles before returning it.
	 */
	private int move(String newLocation) throws Exception {
		PreferencesFontsLocationTask task = new PreferencesFontsLocationTask(mActivity, newLocation);
		task.execute();
		int result = task.get();
		Phone.settle();
		return result;
	}

	private static void immutable(String folder, boolean on) throws Exception {
		new File(folder).mkdirs();
		// chattr +i makes the folder immutable, so nothing can be created in it; the exit code
		// must be 0, or the locked cases would prove nothing.
		assertEquals(0, new ProcessBuilder("chattr", on ? "+i" : "-i", folder).start().waitFor());
	}

	@Test
	public void eachFailedMoveHasItsResultAndAFolderOfOnlyFontsIsRemovedAfterItsMove() throws Exception {
		// The current folder without its trailing slash still counts as the same place and gives
		// -2.
		assertEquals(-2, move("/sdcard/.fontchanger"));
		immutable("/sdcard/locked", true);
		try {
			assertEquals(-3, move("/sdcard/locked"));
			assertEquals(-4, move("/sdcard/locked/new"));
		} finally {
			immutable("/sdcard/locked", false);
		}
		Phone.putFont("/sdcard/taken/", "Foo.ttf", "DejaVuSerif.ttf");
		assertEquals(-5, move("/sdcard/taken"));

		new File("/sdcard/empty").mkdirs();
		// An empty folder takes the font, and the old folder, which held only fonts, is removed.
		assertEquals(0, move("/sdcard/empty"));
		assertTrue(new File("/sdcard/empty/Foo.ttf").exists());
		assertFalse(new File("/sdcard/.fontchanger").exists());
	}
}
