package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	/** The dialog titles shown so far, in order. */
	static String shownTitles() {
		StringBuilder titles = new StringBuilder();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog)
				titles.append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
		return titles.toString();
	}

	@Test
	public void startShowsTheLicenceRefusalAndBothTabsAndBacksUpTheDefaultFonts() {
		Main main = Phone.startMain();

		assertTrue(shownTitles().contains("License error"));
		ActionBar actionBar = main.getActionBar();
		assertEquals(2, actionBar.getTabCount());
		assertEquals("Basic", actionBar.getTabAt(0).getText());
		assertEquals("Advanced", actionBar.getTabAt(1).getText());
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		ListBasic basic = (ListBasic) main.getSupportFragmentManager().findFragmentByTag("basic");
		assertTrue(basic.isVisible());
		assertTrue(basic.getListView().isShown() || basic.getListView().getEmptyView().isShown());

		for (String font : new String[] { "DefaultFont.ttf", "DefaultFont-Bold.ttf", "DefaultFont-Mono.ttf", "DefaultFont-Clockopia.ttf" })
			assertTrue(font, new File("/system/fonts/" + font).exists());
		assertTrue(new File("/sdcard/.fontchanger/backup").isDirectory());
	}
}
