/*
 * Lists the rows of the set-fonts cursor that DataHelper returns, and lets the user replace,
 * preview or restore the font file behind each row. The fragment, its adapter, the startup task
 * and every set or restore task all share one cursor. Each action reads whichever row that cursor
 * is positioned on, so the code moves the cursor to the chosen row before any dialog or task reads
 * it. Replacing a font is a round trip: the tapped position is saved, FontChooser returns a file
 * path, the cursor is moved back to that row, and a confirmation dialog starts
 * AdvancedSetFontTask.
 */
package com.talrolor.fontchangerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItem;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrolor.fontchangerlite.adapters.AdvancedCursorAdapter;
import com.talrolor.fontchangerlite.dialogs.FontPreviewDialog;
import com.talrolor.fontchangerlite.fontchooser.FontChooser;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.objects.Font;
import com.talrolor.fontchangerlite.tasks.AdvancedRestoreFontTask;
import com.talrolor.fontchangerlite.tasks.AdvancedRestoreFontsTask;
import com.talrolor.fontchangerlite.tasks.AdvancedSetFontTask;
import com.talrolor.fontchangerlite.tasks.AdvancedStartUpTask;

import java.io.File;
import java.util.Locale;

public class ListAdvanced extends ListFragment {
	private static final String TAG = ListAdvanced.class.getSimpleName();
	
	/**
	 * Context menu item ids, matched against item ids in onContextItemSelected.
	 */
	private static final int CMENU_SET = 0;
	private static final int CMENU_PREVIEW = 1;
	private static final int CMENU_RESTORE = 2;
	
	private AdvancedCursorAdapter mAdapter;
	private DataHelper mDataHelper;
	private Cursor mCursor;
	private Locale mLocale;
	
	/**
	 * Row chosen before FontChooser opens. It is kept because the cursor is requeried, and so
	 * loses its position, while the chooser is shown.
	 */
	private int mCursorPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.list_advanced, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Kept so that onConfigurationChanged can put this locale back into the new configuration.
		mLocale = Functions.updateLanguage(getActivity());
		
		mDataHelper = Main.mDataHelper;
		mCursor = mDataHelper.getSetFonts();
		// Hands the cursor's lifecycle to the activity, so it is deactivated and requeried along
		// with the activity.
		getActivity().startManagingCursor(mCursor);
		
		// The startup task gets the same cursor the adapter is about to wrap.
		new AdvancedStartUpTask(getActivity(), mCursor).execute();
		
		mAdapter = new AdvancedCursorAdapter(getActivity(), mCursor);
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
		// Re-reads the rows on every resume, so changes made by tasks or other screens show up.
		mCursor.requery();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == Strings.REQUESTCODE_FONTCHOOSER){
			// Requery resets the cursor, so it is moved back to the saved row before setFont reads
			// the target file name from it.
			mCursor.requery();
			mCursor.moveToPosition(mCursorPosition);
			setFont(data.getStringExtra(Strings.EXTRAS_CHOSENFONT));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mLocale != null) {
			newConfig.locale = mLocale;
			getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result = false;
		
		if (item.getItemId() == R.id.menu_item_defaults){
			restoreFonts();
			result = true;
		} else result = super.onOptionsItemSelected(item);
		
		return result;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		mCursorPosition = position;
		startActivityForResult(new Intent(getActivity(), FontChooser.class), Strings.REQUESTCODE_FONTCHOOSER);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// Positions the shared cursor on the long-pressed row; onContextItemSelected reads that
		// row without looking at the menu info again.
		mCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.add(0, CMENU_SET, 0, R.string.cmenuSet);
		menu.add(0, CMENU_PREVIEW, 0, R.string.cmenuPreview);
		// Restore is offered only when column 2 of the row holds non-empty text.
		if (!mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])).equals("")) menu.add(0, CMENU_RESTORE, 0, R.string.cmenuRestore);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean result = false;
		
		switch(item.getItemId()){
		case CMENU_SET:
			// The cursor is still on the row selected in onCreateContextMenu, so its position is
			// saved for the FontChooser round trip.
			mCursorPosition = mCursor.getPosition();
			startActivityForResult(new Intent(getActivity(), FontChooser.class), Strings.REQUESTCODE_FONTCHOOSER);
			result = true;
			break;
		case CMENU_PREVIEW:
			String fontFileName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
			// Previews the row's current font, as named in column 1, from the system fonts folder.
			Font previewFont = new Font(fontFileName, fontFileName, null, null, "/system/fonts/");
			
			new FontPreviewDialog(getActivity(), previewFont, false, this).show();
			result = true;
			break;
		case CMENU_RESTORE:
			restoreFont();
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * Asks the user to confirm replacing the current row's font with the file at fontLocation. For
	 * "/sdcard/Fonts/Foo.ttf" the source name is "Foo.ttf", while the target name comes from
	 * column 1 of the cursor's current row. The cursor must already be on the intended row.
	 */
	private void setFont(final String fontLocation){
		final String sourceFileName = new File(fontLocation).getName();
		final String fontFileName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(String.format(getString(R.string.dialogFontSetTitle), fontFileName))
			.setMessage(String.format(getString(R.string.dialogFontSetMessageAlternative), fontFileName, sourceFileName))
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The task receives both the full source path and the name of the file to
					// replace.
					new AdvancedSetFontTask(getActivity(), mCursor).execute(fontLocation, fontFileName);
				}
			})
			.setNeutralButton(R.string.dialogButtonPreview, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The preview folder is the path up to its last slash, so
					// "/sdcard/Fonts/Foo.ttf" gives "/sdcard/Fonts".
					Font previewFont = new Font(sourceFileName, sourceFileName, null, null, fontLocation.substring(0, fontLocation.lastIndexOf("/")));
					FontPreviewDialog preview = new FontPreviewDialog(getActivity(), previewFont, false, ListAdvanced.this);
					// Dismissing the preview reopens this same confirmation, so the user loops
					// between preview and confirm until they choose Apply or Cancel.
					preview.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface previewDialog) {
							// Show the confirmation dialog again after the preview, for the chosen row
							mCursor.moveToPosition(mCursorPosition);
							setFont(fontLocation);
						}
					});
					preview.show();
					// Closes the confirmation while the preview is open; the dismiss listener
					// reopens it afterwards.
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Confirms restoring the font of the cursor's current row, which onCreateContextMenu
	 * positioned; the task receives the cursor still on that row.
	 */
	private void restoreFont(){
		final String fontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(String.format(getString(R.string.dialogRestoreFontTitle), fontName))
			.setMessage(String.format(getString(R.string.dialogRestoreFontMessage), fontName))
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new AdvancedRestoreFontTask(getActivity(), mCursor).execute();
				}
			})
			.setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Confirms restoring every row. The whole cursor is passed to AdvancedRestoreFontsTask.
	 */
	private void restoreFonts(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialogRestoreFontsTitle)
			.setMessage(R.string.dialogRestoreFontsMessage)
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new AdvancedRestoreFontsTask(getActivity(), mCursor).execute();
				}
			})
			.setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
