/*
 * Sets up the environment the app runs against and drives it. setUp lays out the device folders
 * with a shell script, resets Main's static state and routes every AsyncTask through one worker
 * thread that counts pending tasks. startMain, press, contextItem and findDialog all go through
 * settle, which runs the main looper until that count is zero and the looper is idle, so callers
 * see the app's finished work. gate lets a test hold tasks back and look at the app before they
 * run. setUp must run before each test, because the executor hook, counter and gate are static.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's side: lays out the stand-in phone (stubs/device/setup) and gives the app what a phone
 * gives it, then starts Main and waits for its work.
 */
public final class Phone {

	/** AsyncTasks run one after another, as on the phone, and are counted until they end. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	/**
	 * Raised when a task is queued, not when it starts, so settle cannot see zero between
	 * submission and the worker picking the task up; lowered in finally, even when the task
	 * throws.
	 */
	static final AtomicInteger PENDING = new AtomicInteger();
	/** While closed, an AsyncTask waits (ten seconds at most) before its work starts. */
	static volatile CountDownLatch gate = new CountDownLatch(0);

	private Phone() {}

	/**
	 * Lays out the phone, with one part changed when a variant of stubs/device/setup is named, mounts
	 * the card, sizes /system and /sdcard from the real disk and turns USB debugging on.
	 */
	public static void setUp(String... variant) throws Exception {
		// Any variant names are passed to the script as extra arguments, and a nonzero exit fails
		// the test.
		List<String> command = new ArrayList<String>(Arrays.asList("sh", "stubs/device/setup"));
		command.addAll(Arrays.asList(variant));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		// Main keeps these statically; each run starts from a new app
		if (Main.mDataHelper != null)
			Main.mDataHelper.close();
		Main.mDataHelper = null;
		Main.mCommandLine = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The host root's usable bytes are turned into blocks and capped at Integer.MAX_VALUE
		// because registerStats takes ints; /system and /sdcard then report the same size.
		int blocks = (int) Math.min(Integer.MAX_VALUE, new File("/").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats("/system", blocks, blocks, blocks);
		ShadowStatFs.registerStats("/sdcard", blocks, blocks, blocks);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		// A count of zero means the gate is open and await returns at once, which undoes any gate
		// a previous test closed.
		gate = new CountDownLatch(0);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			PENDING.incrementAndGet();
			WORKER.execute(() -> {
				try {
					// If the gate stays closed, the wait times out after ten seconds and the task
					// runs anyway, because the result of await is ignored.
					gate.await(10, TimeUnit.SECONDS);
					task.run();
				} catch (InterruptedException e) {
					// On interrupt the task is skipped, but PENDING still goes down in finally.
					Thread.currentThread().interrupt();
				} finally {
					PENDING.decrementAndGet();
				}
			});
		});
	}

	public static Main startMain() {
		// setup takes Main through its start-up lifecycle, and settle then lets the tasks it
		// started finish.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		return main;
	}

	/** Puts a copy of one of the machine's DejaVu fonts into the folder under this name. */
	public static File putFont(String folder, String name, String dejaVuName) throws IOException {
		File font = new File(folder, name);
		font.getParentFile().mkdirs();
		// Files.copy with no options refuses an existing target, so each name can be put only once
		// per layout.
		Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu", dejaVuName), font.toPath());
		return font;
	}

	/** The newest showing dialog with this title, or null. */
	public static AlertDialog findDialog(String title) {
		settle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest; String.valueOf turns a null title into "null" instead of
		// throwing.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle())))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** The newest dialog with this title, which must be showing. */
	public static AlertDialog dialog(String title) {
		AlertDialog dialog = findDialog(title);
		if (dialog == null)
			throw new AssertionError("no dialog " + title + " is showing");
		return dialog;
	}

	/** Presses a button of the newest dialog with this title and lets the app work. */
	public static void press(String title, int button) {
		// dialog fails the test first if no dialog with this title is showing.
		dialog(title).getButton(button).performClick();
		settle();
	}

	/** Opens the row's context menu, as a long press does, and picks the item with this title. */
	public static void contextItem(ListView list, int position, String title) {
		settle();
		// The list has children only for its visible rows, so the adapter position is offset by
		// the first visible one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		// The context menu shows as the latest dialog, and its items are matched by their text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (title.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				settle();
				return;
			}
		throw new AssertionError("no context item " + title);
	}

	/** The app's default settings. */
	public static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		// The same file as the default shared preferences, named after the package.
		return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/** The set-fonts table, system font to what it is set to, in name order. */
	public static Map<String, String> setFonts() {
		Map<String, String> setFonts = new TreeMap<String, String>();
		Cursor cursor = Main.mDataHelper.getSetFonts();
		// Column 1 holds the system font name and column 2 what it is set to; the TreeMap sorts by
		// system font name, and a repeated name keeps the last row.
		while (cursor.moveToNext())
			setFonts.put(cursor.getString(1), cursor.getString(2));
		cursor.close();
		return setFonts;
	}

	/** Runs the main looper until no AsyncTask is left and nothing more is posted. */
	public static void settle() {
		// Both conditions are needed: a finished task posts to the looper, and looper work may
		// queue new tasks.
		waitFor(() -> PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper until the condition holds, for a minute at most. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			// Idling first runs whatever the worker posted since the last pass, so the condition
			// sees those results, and the 20 ms sleep gives the worker time to run.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Reached only when the condition stayed false for 60 seconds.
		fail("timed out");
	}
}
