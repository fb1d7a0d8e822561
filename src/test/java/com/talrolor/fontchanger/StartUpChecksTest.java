/*
 * Robolectric tests that start Main on a phone that Phone.setUp prepares, either plain or with one
 * named fault, then find and press its dialogs through Phone's helpers. They check which buttons
 * show, that Main finishes, and what the checks leave in /system/fonts. Each test begins with its
 * own Phone.setUp, and the looping test resets to a plain phone at its end.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import com.talrolor.fontchanger.objects.CommandLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Main's start-up checks on phones that lack a part. */
@RunWith(RobolectricTestRunner.class)
public class StartUpChecksTest {

	@Test
	public void aPhoneWithoutRootBusyboxOrWritableSystemGetsItsQuitDialog() throws Exception {
		// Each row gives the phone's fault, the dialog title, and "install" when the positive
		// button must be visible or "no" when it must be gone.
		String[][] cases = { { "noroot", "No root access", "no" }, { "nobusybox", "BusyBox missing", "install" },
				{ "oldbusybox", "BusyBox too old", "install" }, { "readonly", "System not writable", "no" } };
		for (String[] phone : cases) {
			Phone.setUp(phone[0]);
			Main main = Phone.startMain();
			AlertDialog quit = Phone.dialog(phone[1]);
			// The fault name is the assertion message, so a failure names its case.
			assertEquals(phone[0], phone[2].equals("install") ? View.VISIBLE : View.GONE,
					quit.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
			Phone.press(phone[1], DialogInterface.BUTTON_NEGATIVE);
			assertTrue(phone[0], main.isFinishing());
			// A failed check must stop Main before any DefaultFont.ttf reaches /system/fonts.
			assertFalse(phone[0], new File("/system/fonts/DefaultFont.ttf").exists());
		}
		// Leaves a plain phone behind rather than the last case's readonly one.
		Phone.setUp();
	}

	@Test
	public void usbDebuggingOffOffersItsSettingAndRemembersTheCheckbox() throws Exception {
		Phone.setUp();
		// Turning ADB_ENABLED off after setUp but before startMain is what brings up the USB
		// dialog.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		Main main = Phone.startMain();
		AlertDialog usb = Phone.dialog("USB debugging is off");
		((CheckBox) shadowOf(usb).getView()).setChecked(true);
		Phone.press("USB debugging is off", DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the developer settings screen through this action.
		assertEquals("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

		// No setUp here, so USB debugging is still off; the missing dialog therefore shows that
		// the ticked box was remembered.
		Phone.startMain();
		assertNull(Phone.findDialog("USB debugging is off"));
	}

	@Test
	public void withoutACardTheCardDialogQuits() throws Exception {
		Phone.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Main main = Phone.startMain();
		AlertDialog card = Phone.dialog("No SD card");
		// Unlike the quit dialogs above, which quit on the negative button, this one puts Quit on
		// the positive button.
		assertEquals("Quit", card.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Phone.press("No SD card", DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aRetriedCheckStartsAFreshShellAndLeavesNoTestFolder() throws Exception {
		Phone.setUp("noroot");
		// One CommandLine serves both checks, so the second result shows that the shell that
		// failed su is not reused.
		CommandLine commandLine = new CommandLine();
		assertEquals(CommandLine.CheckStatus.SU_FAIL, commandLine.checkAll(false));
		Phone.setUp();
		assertEquals(CommandLine.CheckStatus.OK, commandLine.checkAll(true));
		// The writability check must remove the test entry that it makes in /system/fonts.
		assertFalse(new File("/system/fonts/test").exists());
	}
}
