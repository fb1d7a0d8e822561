/*
 * Drives DensityChanger as a user would: open it from Main's menu, tap its preferences, type into
 * its dialogs and wait for build.prop to change. Each change chains openDensity, enter and written
 * in that order. Each test starts from a fresh Phone and Main.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;

import com.talrolor.fontchanger.densitychanger.DensityChanger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The density changer's jobs, from Main's menu on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class DensityChangerTest {
	private Main mMain;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		mMain = Phone.startMain();
	}

	/**
	 * Builds DensityChanger from the very intent that Main started from its menu, then settles
	 * before handing it back.
	 */
	private DensityChanger openDensity() {
		shadowOf(mMain).clickMenuItem(R.id.menu_item_density);
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		DensityChanger densityChanger = Robolectric.buildActivity(DensityChanger.class, intent).setup().get();
		Phone.settle();
		return densityChanger;
	}

	private static String buildProp() throws IOException {
		return new String(Files.readAllBytes(Paths.get("/system/build.prop")));
	}

	/** Types a value into the current density's dialog and applies it. */
	private static void enter(DensityChanger densityChanger, String value) {
		PreferencesTest.click(densityChanger, R.string.densityCurrent);
		((EditText) shadowOf(Phone.dialog("Current density")).getView()).setText(value);
		Phone.press("Current density", DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits until build.prop holds the density and the restart dialog shows. */
	private static void written(String density) {
		Phone.waitFor(() -> {
			try {
				// The trailing newline keeps a longer value from matching, so 250 cannot pass on a
				// line that holds 2500.
				return buildProp().contains("ro.sf.lcd_density=" + density + "\n") && Phone.findDialog("Restart") != null;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		// Dismisses the restart offer, so the next step starts with no dialog open.
		Phone.press("Restart", DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void showsTheDensityOfBuildPropKeepsTheFirstAsDefaultAndHasAnAbout() throws Exception {
		byte[] prop = Files.readAllBytes(Paths.get("/system/build.prop"));
		// A build.prop without a density line makes the activity finish at once with a toast, and
		// no default is stored.
		Files.write(Paths.get("/system/build.prop"), "ro.build.display.id=stand-in\n".getBytes());
		assertTrue(openDensity().isFinishing());
		assertEquals("The density could not be read", ShadowToast.getTextOfLatestToast());
		assertFalse(Phone.prefs().contains("densityDefault"));
		Files.write(Paths.get("/system/build.prop"), prop);

		DensityChanger densityChanger = openDensity();
		// The first successful read shows 240 as the current density and also stores it as the
		// default.
		assertEquals("Current density: 240", densityChanger.findPreference("densityCurrent").getTitle().toString());
		assertEquals("Default density: 240", densityChanger.findPreference("densityDefault").getTitle().toString());
		PreferencesTest.click(densityChanger, R.string.densityAbout);
		Phone.press("About the density changer", DialogInterface.BUTTON_POSITIVE);

		Files.write(Paths.get("/system/build.prop"), "ro.sf.lcd_density=200\n".getBytes());
		// Reopening after build.prop says 200 still shows the stored default of 240, because only
		// the first read sets it.
		assertEquals("Default density: 240", openDensity().findPreference("densityDefault").getTitle().toString());

		String display = Build.DISPLAY;
		// Build.DISPLAY is a static field, so the finally block puts it back to keep other tests
		// from seeing the MIUI value.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "miui-stand-in");
		try {
			shadowOf(mMain).clickMenuItem(R.id.menu_item_density);
			assertEquals("Changing the density is not supported on MIUI", ShadowToast.getTextOfLatestToast());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		}
	}

	@Test
	public void setWritesACheckedDensityThroughTheRootShellAndDefaultWritesItBack() throws Exception {
		DensityChanger densityChanger = openDensity();
		// 250 is 10 above 240, within the step of 20, so it is written.
		enter(densityChanger, "250");
		written("250");

		enter(densityChanger, "271");
		// 271 is 21 above the now-current 250, so it is refused while advanced mode is off.
		assertEquals("The density may change by at most 20 unless advanced mode is on", ShadowToast.getTextOfLatestToast());
		enter(densityChanger, "abc");
		assertEquals("The density must be a number from 140 to 300", ShadowToast.getTextOfLatestToast());
		// Neither refused value reached build.prop.
		assertTrue(buildProp().contains("ro.sf.lcd_density=250\n"));

		PreferencesTest.click(densityChanger, R.string.densityDefault);
		Phone.press("Default density", DialogInterface.BUTTON_POSITIVE);
		written("240");
	}

	@Test
	public void theRangeHoldsInAdvancedModeAndTheStepOfTwentyWithout() throws Exception {
		DensityChanger densityChanger = openDensity();
		// The click turns advanced mode on, yet 301 and 139 fall outside 140 to 300 and are still
		// refused.
		PreferencesTest.click(densityChanger, R.string.pref_densityAdvancedMode);
		enter(densityChanger, "301");
		assertEquals("The density must be a number from 140 to 300", ShadowToast.getTextOfLatestToast());
		enter(densityChanger, "139");
		assertEquals("The density must be a number from 140 to 300", ShadowToast.getTextOfLatestToast());
		// 140 is 100 below 240 and is accepted because the step limit is off.
		enter(densityChanger, "140");
		written("140");

		// A second click turns advanced mode off again: 160 is 20 from 140 and allowed, while 181
		// is 21 from 160 and refused.
		PreferencesTest.click(densityChanger, R.string.pref_densityAdvancedMode);
		enter(densityChanger, "160");
		written("160");
		enter(densityChanger, "181");
		assertEquals("The density may change by at most 20 unless advanced mode is on", ShadowToast.getTextOfLatestToast());
	}
}
