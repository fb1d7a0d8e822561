/*
 * Checks the Basic tab's rules one job at a time. These jobs are scanning the fonts folder into
 * Font objects and the database, naming fonts from file names, sorting files, committing copy
 * operations to /system behind a space check, applying a font as the settings pick, and quoting
 * odd file names in shell commands. setUp installs a fresh Phone and new static Main.mCommandLine
 * and Main.mDataHelper; the space test calls it again midway to start over.
 */
package com.talrolor.fontchanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.talrolor.fontchanger.adapters.FontAdapter;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.CommandLine;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.Font;
import com.talrolor.fontchanger.objects.Operation;
import com.talrolor.fontchanger.tasks.BasicRefreshFontsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

/** The rules that the Basic tab's jobs rest on, on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class BasicRulesTest {
	private static final String FONTS = "/sdcard/.fontchanger/";
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		mContext = RuntimeEnvironment.getApplication();
		Main.mCommandLine = new CommandLine();
		Main.mDataHelper = new DataHelper(mContext);
	}

	private static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	@Test
	public void refreshGroupsBoldAndMonoFilesWithTheirRegularFileAndSkipsLoneVariants() throws Exception {
		// Nine files with the same font data: Foo with bold and mono variants, arial with arialbd,
		// arialnarrow, times with timesbi, and Lone-Bold, which has no regular file.
		for (String name : new String[] { "Foo.ttf", "Foo-Bold.ttf", "Foo-Mono.ttf", "arial.ttf", "arialbd.ttf",
				"arialnarrow.ttf", "times.ttf", "timesbi.ttf", "Lone-Bold.ttf" })
			Phone.putFont(FONTS, name, "DejaVuSans.ttf");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		List<Font> fonts = new ArrayList<Font>();
		FontAdapter adapter = new FontAdapter(activity, R.layout.list_basic_row, fonts);
		new BasicRefreshFontsTask(activity, adapter, fonts).execute();
		Phone.settle();

		// The nine files make four fonts, ordered by name: Lone-Bold.ttf is left out, and
		// arialbd.ttf and timesbi.ttf join their regular files as the bold file.
		assertEquals(4, fonts.size());
		assertEquals("Arial", fonts.get(0).getName());
		assertEquals("arialbd.ttf", fonts.get(0).getBoldFileName());
		assertNull(fonts.get(0).getMonoFileName());
		// a name that holds another font's name is a font of its own
		assertEquals("Arialnarrow", fonts.get(1).getName());
		assertEquals("Foo", fonts.get(2).getName());
		assertEquals("Foo-Bold.ttf", fonts.get(2).getBoldFileName());
		assertEquals("Foo-Mono.ttf", fonts.get(2).getMonoFileName());
		// A known short file name gets a full name, so times becomes Times New Roman.
		assertEquals("Times New Roman", fonts.get(3).getName());
		assertEquals("timesbi.ttf", fonts.get(3).getBoldFileName());
		List<Font> stored = new ArrayList<Font>();
		// The scan also stores each font in the database, giving four rows here.
		Main.mDataHelper.selectAllFonts(stored);
		assertEquals(4, stored.size());

		// the list that the adapter shows changes on the UI thread only, not while the scan runs
		new BasicRefreshFontsTask(activity, adapter, fonts).execute();
		// Waits up to 6000 × 10 ms, one minute, for Phone.PENDING to reach zero without settling,
		// so the background scan finishes while the list must still hold the first run's four
		// fonts.
		for (int i = 0; i < 6000 && Phone.PENDING.get() > 0; i++)
			Thread.sleep(10);
		assertEquals(4, fonts.size());
		// Only after Phone.settle() may the list be replaced, and it must again hold four, with no
		// font added twice.
		Phone.settle();
		assertEquals(4, fonts.size());
	}

	@Test
	public void aRowWhoseFontIsReadAgainAfterTheListChangedShowsIt() throws Exception {
		Phone.putFont(FONTS, "Foo.ttf", "DejaVuSans.ttf");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// A list whose first get throws IndexOutOfBoundsException once, as if it had changed while
		// the row was read; every later get works normally.
		List<Font> fonts = new ArrayList<Font>() {
			private boolean mChanging = true;

			@Override
			public Font get(int index) {
				if (mChanging) {
					mChanging = false;
					throw new IndexOutOfBoundsException();
				}
				return super.get(index);
			}
		};
		fonts.add(new Font("Foo", "Foo.ttf", null, null, FONTS));
		FontAdapter adapter = new FontAdapter(activity, R.layout.list_basic_row, fonts);
		View[] row = new View[1];
		// getView runs on its own daemon thread behind a ten-second join, so a read that never
		// finishes leaves row[0] null and fails the test instead of hanging it.
		Thread draw = new Thread(() -> row[0] = adapter.getView(0, null, null));
		draw.setDaemon(true);
		draw.start();
		draw.join(10000);
		assertEquals("Foo", ((TextView) row[0].findViewById(R.id.list_basic_row_toptext)).getText().toString());
	}

	@Test
	public void namesFromFilesAreSpacedAtCaseAndLetterBoundaries() {
		assertEquals("Deja Vu Sans", Functions.getNameFromFile("DejaVuSans"));
		// A run of capitals stays together until the capital that starts the next word, so ABCFont
		// gives ABC Font.
		assertEquals("ABC Font", Functions.getNameFromFile("ABCFont"));
		assertEquals("Roboto - Regular", Functions.getNameFromFile("Roboto-Regular"));
		assertEquals("Arial", Functions.getNameFromFile("arial"));
		assertEquals("Trebuchet MS", Functions.getNameFromFile("trebuc"));
		assertEquals("", Functions.getNameFromFile(""));
	}

	@Test
	public void fontsSortDirectoriesFirstThenByNameWithoutCaseOrExtension() throws Exception {
		File dir = new File("/sdcard/zeta");
		dir.mkdirs();
		File foo = Phone.putFont("/sdcard/", "foo.ttf", "DejaVuSans.ttf");
		File fooBold = Phone.putFont("/sdcard/", "Foo-Bold.ttf", "DejaVuSans.ttf");
		File bar = Phone.putFont("/sdcard/", "BAR.ttf", "DejaVuSans.ttf");
		FontsComparator comparator = new FontsComparator();

		// A directory sorts before any file in either order. Files compare without case, so BAR
		// comes before foo, and foo comes before Foo-Bold once the extensions are set aside.
		assertTrue(comparator.compare(dir, bar) < 0);
		assertTrue(comparator.compare(bar, dir) > 0);
		assertTrue(comparator.compare(bar, foo) < 0);
		assertTrue(comparator.compare(foo, fooBold) < 0);
		assertEquals(0, comparator.compare(null, foo));
	}

	@Test
	public void commitChecksTheSpaceFirstAndRecordsOnlyFontsThatAreNotTheDefaults() throws Exception {
		File font = Phone.putFont(FONTS, "Foo.ttf", "DejaVuSerif-Bold.ttf");
		byte[] regular = bytes("/system/fonts/Roboto-Regular.ttf");
		// Robolectric's ShadowStatFs gives /system 200 blocks with none free or available, so any
		// growth of the partition is refused.
		ShadowStatFs.registerStats("/system", 200, 0, 0);
		Operation operation = new Operation(Operation.Partition.SYSTEM);
		operation.addOperation(Operation.Type.COPY, font.getPath(), "/system/fonts/Roboto-Regular.ttf");
		try {
			operation.commit();
			fail("committed without space");
		} catch (NotEnoughSpaceException e) {
			// Copying over an existing file needs only the size difference; for example, a
			// 300-byte font over a 200-byte Roboto-Regular would ask for 100 bytes.
			assertEquals(font.length() - regular.length, e.getBytesNeeded());
		}
		assertArrayEquals(regular, bytes("/system/fonts/Roboto-Regular.ttf"));

		// Resets the Phone and database so the second half starts again from the default fonts.
		setUp();
		font = Phone.putFont(FONTS, "Foo.ttf", "DejaVuSerif-Bold.ttf");
		Main.mDataHelper.setSetFont("Roboto-Bold.ttf", "/sdcard/old.ttf");
		operation = new Operation(Operation.Partition.SYSTEM);
		operation.addOperation(Operation.Type.COPY, font.getPath(), "/system/fonts/Roboto-Regular.ttf");
		operation.addOperation(Operation.Type.COPY, "/system/fonts/Roboto-Regular.ttf", "/system/fonts/DefaultFont.ttf");
		operation.commit();
		operation = new Operation(Operation.Partition.SYSTEM);
		operation.addOperation(Operation.Type.COPY, "/system/fonts/DefaultFont.ttf", "/system/fonts/Roboto-Bold.ttf");
		operation.commit();

		assertArrayEquals(bytes(font.getPath()), bytes("/system/fonts/Roboto-Regular.ttf"));
		// Copying a user font records its path. Writing DefaultFont.ttf records nothing, and
		// copying DefaultFont.ttf over Roboto-Bold resets its previously recorded path to empty.
		assertEquals(font.getPath(), Phone.setFonts().get("Roboto-Regular.ttf"));
		assertNull(Phone.setFonts().get("DefaultFont.ttf"));
		assertEquals("", Phone.setFonts().get("Roboto-Bold.ttf"));
	}

	@Test
	public void applyTakesTheBoldAndClockSourcesThatTheSettingsPick() throws Exception {
		// Makes DefaultFont copies of the regular, bold, mono and clock fonts.
		for (String[] copy : new String[][] { { "Roboto-Regular", "DefaultFont" }, { "Roboto-Bold", "DefaultFont-Bold" },
				{ "DroidSansMono", "DefaultFont-Mono" }, { "Clockopia", "DefaultFont-Clockopia" } })
			Files.copy(Paths.get("/system/fonts/" + copy[0] + ".ttf"), Paths.get("/system/fonts/" + copy[1] + ".ttf"));
		Phone.putFont(FONTS, "Foo.ttf", "DejaVuSerif-Bold.ttf");
		Font font = new Font("Foo", "Foo.ttf", null, null, FONTS);

		// With both settings off, only Roboto-Regular takes the new font; Roboto-Bold,
		// DroidSansMono and Clockopia take their DefaultFont copies.
		Phone.prefs().edit().putBoolean("boldBehaviour", false).putBoolean("clockBehaviour", false).commit();
		Operation operation = new Operation(Operation.Partition.SYSTEM);
		font.apply(mContext, operation);
		operation.commit();
		assertArrayEquals(bytes(FONTS + "Foo.ttf"), bytes("/system/fonts/Roboto-Regular.ttf"));
		assertArrayEquals(bytes("/system/fonts/DefaultFont-Bold.ttf"), bytes("/system/fonts/Roboto-Bold.ttf"));
		assertArrayEquals(bytes("/system/fonts/DefaultFont-Mono.ttf"), bytes("/system/fonts/DroidSansMono.ttf"));
		assertArrayEquals(bytes("/system/fonts/DefaultFont-Clockopia.ttf"), bytes("/system/fonts/Clockopia.ttf"));

		// With both settings on, the font's regular file also replaces Roboto-Bold and Clockopia.
		Phone.prefs().edit().putBoolean("boldBehaviour", true).putBoolean("clockBehaviour", true).commit();
		operation = new Operation(Operation.Partition.SYSTEM);
		font.apply(mContext, operation);
		operation.commit();
		assertArrayEquals(bytes(FONTS + "Foo.ttf"), bytes("/system/fonts/Roboto-Bold.ttf"));
		assertArrayEquals(bytes(FONTS + "Foo.ttf"), bytes("/system/fonts/Clockopia.ttf"));
	}

	@Test
	public void shellCommandsQuoteFileNamesWithQuotesSpacesAndDollars() throws Exception {
		// The name holds a single quote, double quotes, a $HOME variable and backticks, each of
		// which a shell would split or expand if the name went in unquoted.
		String odd = FONTS + "it's a \"$HOME\" `font`.ttf";
		Phone.putFont(FONTS, "plain.ttf", "DejaVuSans.ttf");
		CommandLine commandLine = Main.mCommandLine;
		commandLine.copy(FONTS + "plain.ttf", odd);
		commandLine.send();
		assertTrue(new File(odd).exists());

		Operation operation = new Operation(Operation.Partition.SYSTEM);
		operation.addOperation(Operation.Type.MOVE, odd, "/system/fonts/it's $1.ttf");
		operation.commit();
		assertFalse(new File(odd).exists());
		assertTrue(new File("/system/fonts/it's $1.ttf").exists());
		// The moved file ends up with mode 644: readable by all, writable only by its owner.
		assertEquals("rw-r--r--", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(Paths.get("/system/fonts/it's $1.ttf"))));
	}
}
