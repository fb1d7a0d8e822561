/*
 * Starts Main on freshly laid-out folders with no fonts and checks the first screen: the licence
 * refusal dialog, the Basic and Advanced tabs with Basic shown, and the empty-list text and toast.
 * It also checks that the default system fonts were copied to DefaultFont files and that a backup
 * folder was made on the card.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	@Test
	public void startShowsTheLicenceRefusalAndBothTabsAndBacksUpTheDefaultFonts() {
		Main main = Phone.startMain();

		// dialog throws unless a showing dialog carries this title.
		Phone.dialog("License error");
		ActionBar actionBar = main.getActionBar();
		assertEquals(2, actionBar.getTabCount());
		assertEquals("Basic", actionBar.getTabAt(0).getText());
		assertEquals("Advanced", actionBar.getTabAt(1).getText());
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		ListBasic basic = (ListBasic) main.getSupportFragmentManager().findFragmentByTag("basic");
		assertTrue(basic.isVisible());
		// the fonts folder is empty
		assertEquals("No fonts found. Put your .ttf files in the fonts folder and refresh.",
				((TextView) basic.getListView().getEmptyView()).getText().toString());
		assertTrue(basic.getListView().getEmptyView().isShown());
		assertEquals("No fonts found", ShadowToast.getTextOfLatestToast());

		// One DefaultFont file each for the regular, bold, mono and clock fonts.
		for (String font : new String[] { "DefaultFont.ttf", "DefaultFont-Bold.ttf", "DefaultFont-Mono.ttf", "DefaultFont-Clockopia.ttf" })
			assertTrue(font, new File("/system/fonts/" + font).exists());
		assertTrue(new File("/sdcard/.fontchanger/backup").isDirectory());
	}
}
