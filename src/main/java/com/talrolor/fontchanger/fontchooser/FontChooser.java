/*
 * A file browser that lists directories and .ttf files, starting from the fonts location saved in
 * the package's preferences. setAdapter rebuilds the list from mCurrentDirectory, choosing the
 * filter from mShowHidden and sorting with FontsComparator. It is called after each directory
 * change and each hidden-file toggle. Tapping a readable file returns its path in the result extra
 * and finishes. The show-hidden flag is kept in activity-private preferences, written in onPause
 * and read in onCreate.
 */
package com.talrolor.fontchanger.fontchooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.talrolor.fontchanger.FontsComparator;
import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.adapters.FontChooserAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FontChooser extends ListActivity {
	private static final String PREF_SHOWHIDDEN = "showHidden";
	private List<File> mFiles;
	private File mCurrentDirectory;
	private FontChooserAdapter mAdapter;
	private boolean mShowHidden;
	private FileFilter mFileFilter;
	private FileFilter mFileFilterShowHidden;
	
	private static final int MENU_SHOWHIDDEN = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fontpicker);

		if (Functions.isFullVersion(this))
			((AdView) findViewById(R.id.fontpicker_adview)).setVisibility(View.GONE);

		((Button) findViewById(R.id.fontpicker_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getParentFile() returns null at the root, so from "/" the view stays put and a
				// toast is shown.
				if (mCurrentDirectory.getParentFile() == null)
					Toast.makeText(FontChooser.this, R.string.toastDirectoryChangeFailed, Toast.LENGTH_LONG).show();
				else {
					mCurrentDirectory = mCurrentDirectory.getParentFile();
					setAdapter();
				}
			}
		});
		
		// The default is true, so hidden entries are shown until the user first toggles the menu
		// item.
		mShowHidden = getPreferences(MODE_PRIVATE).getBoolean(PREF_SHOWHIDDEN, true);
		
		mFileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The extension check is case-insensitive, so "Font.TTF" passes; directories pass
				// whatever their name, but anything hidden is rejected.
				return ((pathname.isFile() && pathname.getName().toLowerCase().endsWith(".ttf")) || pathname.isDirectory()) && !pathname.isHidden();
			}
		};
		
		mFileFilterShowHidden = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".ttf")) || pathname.isDirectory();
			}
		};

		// The path is read from the package's "_preferences" file, so a location set elsewhere in
		// the app decides the starting directory.
		mCurrentDirectory = new File(getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).getString(getString(R.string.pref_fontsLocation), "/sdcard/.fontchanger/"));
		setAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_SHOWHIDDEN, mShowHidden).commit();
		// setAdapter replaces the title with the current path, so the app name is restored when
		// leaving.
		setTitle(R.string.app_name);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mShowHidden)
			menu.add(0, MENU_SHOWHIDDEN, 0, R.string.menuHideHiddenFiles).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		else
			menu.add(0, MENU_SHOWHIDDEN, 0, R.string.menuShowHiddenFiles).setIcon(android.R.drawable.ic_menu_view);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are looked up by position; this works because MENU_SHOWHIDDEN is 0 and it is the
		// only item added.
		if (mShowHidden)
			menu.getItem(MENU_SHOWHIDDEN).setTitle(R.string.menuHideHiddenFiles).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		else
			menu.getItem(MENU_SHOWHIDDEN).setTitle(R.string.menuShowHiddenFiles).setIcon(android.R.drawable.ic_menu_view);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_SHOWHIDDEN:
			mShowHidden = !mShowHidden;
			setAdapter();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Cases are checked in order: a readable directory is entered, anything unreadable
		// triggers a toast, and a readable file is returned. setAdapter still runs afterwards,
		// even after finish().
		if (mFiles.get(position).isDirectory() && mFiles.get(position).canRead())
			mCurrentDirectory = mFiles.get(position);
		else if (!mFiles.get(position).canRead())
			Toast.makeText(FontChooser.this, R.string.toastDirectoryChangeFailed, Toast.LENGTH_LONG).show();
		else {
			setResult(RESULT_OK, new Intent().putExtra(Strings.EXTRAS_CHOSENFONT, mFiles.get(position).getPath()));
			finish();
		}
		setAdapter();
	}
	
	private void setAdapter() {
		File[] files = mCurrentDirectory.listFiles(mShowHidden ? mFileFilterShowHidden : mFileFilter);
		// listFiles() returns null for missing or unreadable directories
		if (files == null)
			files = new File[0];
		// Arrays.asList gives a fixed-size list backed by the array, which in-place sorting
		// allows.
		mFiles = Arrays.asList(files);
		Collections.sort(mFiles, new FontsComparator());
		setTitle(mCurrentDirectory.getPath());
		mAdapter = new FontChooserAdapter(this, R.layout.fontpicker_row, mFiles);
		setListAdapter(mAdapter);
	}
}
