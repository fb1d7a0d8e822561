package com.talrolor.fontchangerlite.fontchooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.talrolor.fontchangerlite.FontsComparator;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.adapters.FontChooserAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This activity allows the user to cycle the file system to pick one .ttf file.
 */
public class FontChooser extends ListActivity {
	private static final String PREF_SHOWHIDDEN = "showHidden";
	/**
	 * Menu.NONE is 0, so this id matches the single item that onPrepareOptionsMenu reaches by
	 * index 0.
	 */
	private static final int MENU_SHOWHIDDEN = Menu.NONE;
	private FontChooserAdapter mAdapter;
	private FileFilter mFileFilter, mFileFilterShowHidden;
	private File mCurrentDirectory;
	private List<File> mFiles;
	private boolean mShowHidden;

	/**
	 * Responsibilities:
	 * <ul>
	 * <li>Restore showHiddenFiles preference
	 * <li>Initialize {@link #mFileFilter} and {@link #mFileFilterShowHidden}
	 * <li>Read default font location from the app's default shared preferences
	 * </ul>
	 *
	 * @see #setAdapter()
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fontpicker);

		((Button) findViewById(R.id.fontpicker_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getParentFile returns null at the file system root, so the button cannot climb
				// past it.
				if (mCurrentDirectory.getParentFile() == null) {
					Toast.makeText(FontChooser.this, R.string.toastDirectoryChangeFailed, Toast.LENGTH_LONG).show();
				} else {
					mCurrentDirectory = mCurrentDirectory.getParentFile();
					setAdapter();
				}
			}
		});

		// Hidden entries are shown until the user toggles them. The value is stored in this
		// activity's own preferences.
		mShowHidden = getPreferences(MODE_PRIVATE).getBoolean(PREF_SHOWHIDDEN, true);

		// Accepts .ttf files, matched case-insensitively, and all directories, but skips hidden
		// ones such as names starting with a dot.
		mFileFilter = new FileFilter() {
			public boolean accept(File pathname) {
				return ((pathname.isFile() && pathname.getName().toLowerCase().endsWith(".ttf")) || pathname.isDirectory()) &&
						!pathname.isHidden();
			}
		};
		mFileFilterShowHidden = new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".ttf")) || pathname.isDirectory();
			}
		};

		// Reads the file the default shared preferences use (package name plus _preferences).
		// Falls back to /sdcard/.fontchanger/ when no location is set.
		mCurrentDirectory = new File(getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE)
				.getString(getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/"));

		setAdapter();
	}

	/**
	 * Saves the current showHidden value to the activity's preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// commit writes synchronously, so the toggle is saved before the activity can be killed
		// after pausing.
		getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_SHOWHIDDEN, mShowHidden).commit();

		setTitle(R.string.app_name);
	}

	/**
	 * Adds a "Show hidden files" option.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mShowHidden) {
			menu.add(Menu.NONE, MENU_SHOWHIDDEN, Menu.NONE, R.string.menuHideHiddenFiles)
					.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			menu.add(Menu.NONE, MENU_SHOWHIDDEN, Menu.NONE, R.string.menuShowHiddenFiles)
					.setIcon(android.R.drawable.ic_menu_view);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Changes the title and icon based on {@link #mShowHidden}.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Must give the same title and icon as onCreateOptionsMenu for each mShowHidden value,
		// since this refreshes the item after a toggle.
		if (mShowHidden) {
			menu.getItem(0).setTitle(R.string.menuHideHiddenFiles)
					.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			menu.getItem(0).setTitle(R.string.menuShowHiddenFiles).setIcon(android.R.drawable.ic_menu_view);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Toggles {@link #mShowHidden} and refreshes the adapter.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SHOWHIDDEN:
				mShowHidden = !mShowHidden;
				setAdapter();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens directories and displays their contents or selects the font.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Readable directories are entered and unreadable entries only show a toast. A readable
		// file is returned under the extra chosenFont as its path.
		if (mFiles.get(position).isDirectory() && mFiles.get(position).canRead()) {
			mCurrentDirectory = mFiles.get(position);
		} else if (!mFiles.get(position).canRead()) {
			Toast.makeText(this, R.string.toastDirectoryChangeFailed, Toast.LENGTH_LONG).show();
		} else {
			setResult(RESULT_OK, new Intent().putExtra(Strings.EXTRAS_CHOSENFONT, mFiles.get(position).getPath()));
			finish();
		}

		// Runs in every branch, so the list is rebuilt even when the activity is finishing or the
		// directory did not change.
		setAdapter();
	}

	/**
	 * Reads the contents of the current directory and sorts them and then puts them in the adapter.
	 */
	private void setAdapter() {
		// listFiles returns null for a missing or unreadable directory, so mCurrentDirectory must
		// be a readable directory. Arrays.asList gives a fixed-size list, which can be sorted in
		// place but not grown.
		File[] files = mCurrentDirectory.listFiles(mShowHidden ? mFileFilterShowHidden : mFileFilter);
		// A missing or unreadable directory lists as null and shows as empty.
		mFiles = Arrays.asList((files != null) ? files : new File[0]);
		Collections.sort(mFiles, new FontsComparator());

		setTitle(mCurrentDirectory.getPath());
		mAdapter = new FontChooserAdapter(this, R.layout.fontpicker_row, mFiles);
		setListAdapter(mAdapter);
	}
}
