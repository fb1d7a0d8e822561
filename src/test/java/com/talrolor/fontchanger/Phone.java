package com.talrolor.fontchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's side: lays out the stand-in phone (stubs/device/setup) and gives the app what a phone
 * gives it, then starts Main and waits for its work.
 */
public final class Phone {

	/** AsyncTasks run one after another, as on the phone, and are counted until they end. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
	private static final AtomicInteger PENDING = new AtomicInteger();

	private Phone() {}

	/**
	 * Lays out the phone, with one part changed when a variant of stubs/device/setup is named, mounts
	 * the card, sizes /system and /sdcard from the real disk and turns USB debugging on.
	 */
	public static void setUp(String... variant) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("sh", "stubs/device/setup"));
		command.addAll(Arrays.asList(variant));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		// Main keeps these statically; each run starts from a new app
		Main.mDataHelper = null;
		Main.mCommandLine = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = (int) Math.min(Integer.MAX_VALUE, new File("/").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats("/system", blocks, blocks, blocks);
		ShadowStatFs.registerStats("/sdcard", blocks, blocks, blocks);
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			PENDING.incrementAndGet();
			WORKER.execute(() -> {
				try {
					task.run();
				} finally {
					PENDING.decrementAndGet();
				}
			});
		});
	}

	public static Main startMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		return main;
	}

	/** Runs the main looper until no AsyncTask is left and nothing more is posted. */
	public static void settle() {
		waitFor(() -> PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Runs the main looper until the condition holds, for a minute at most. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out");
	}
}
