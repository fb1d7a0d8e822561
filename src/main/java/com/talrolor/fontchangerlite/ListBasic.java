/*
 * Shows the app's font collection as a list and lets the user set, preview, rename or delete a
 * font, or restore the default fonts. The list is an in-memory List of Font objects. FontAdapter
 * displays that list, and the refresh, rename and delete tasks are handed the same adapter or list
 * to update in place. Each action first shows an AlertDialog and starts its background task only
 * when Apply is pressed. The fragment also watches the app's shared preferences so that changes to
 * the preview text or its colour redraw the rows, and it shows an info dialog until the user
 * dismisses it once.
 */
package com.talrolor.fontchangerlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItem;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.talrolor.fontchangerlite.adapters.FontAdapter;
import com.talrolor.fontchangerlite.dialogs.FontPreviewDialog;
import com.talrolor.fontchangerlite.objects.CommandLine;
import com.talrolor.fontchangerlite.objects.DataHelper;
import com.talrolor.fontchangerlite.objects.Font;
import com.talrolor.fontchangerlite.tasks.BasicDefaultFontTask;
import com.talrolor.fontchangerlite.tasks.BasicDeleteFontTask;
import com.talrolor.fontchangerlite.tasks.BasicRefreshFontsTask;
import com.talrolor.fontchangerlite.tasks.BasicRenameFontTask;
import com.talrolor.fontchangerlite.tasks.BasicSetFontTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListBasic extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = ListBasic.class.getSimpleName();
	
	/**
	 * Context menu ids for this list, matched in onContextItemSelected.
	 */
	private static final int CMENU_SET = 10;
	private static final int CMENU_PREVIEW = 11;
	private static final int CMENU_RENAME = 12;
	private static final int CMENU_DELETE = 13;
	
	private CommandLine mCommandLine;
	private DataHelper mDataHelper;
	/**
	 * The one list object the adapter displays; loaders fill it in place and then notify the
	 * adapter, rather than replacing it.
	 */
	private List<Font> mFonts;
	private FontAdapter mAdapter;
	private Locale mLocale;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.list_basic, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		mLocale = Functions.updateLanguage(getActivity());

		mDataHelper = Main.mDataHelper;
		mCommandLine = Main.mCommandLine;
		mFonts = new ArrayList<Font>();
		mAdapter = new FontAdapter(getActivity(), R.layout.list_basic_row, mFonts);
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());

		// When the refresh preference is on, the task rebuilds the list. Otherwise the database
		// fills mFonts directly, and the adapter is notified because its backing list changed
		// under it.
		if (Functions.isPrefRefresh(getActivity())) new BasicRefreshFontsTask(getActivity(), mAdapter, mFonts).execute();
		else {
			mDataHelper.selectAllFonts(mFonts);
			mAdapter.notifyDataSetChanged();
		}
		
		SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// "firstRun" defaults to true, so the info dialog shows on every start until its Continue
		// button writes false.
		if (preferences.getBoolean("firstRun", true)) showInfo();
	}
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
		// Registered on each resume so that preview preference changes redraw the list while it is
		// visible.
		getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause(){
		Log.d(TAG, "onPause");
		super.onPause();
		// The listener is removed only when the activity is finishing, so it stays registered
		// through ordinary pauses.
		if (getActivity().isFinishing()) getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rescans only when the preferences screen returns OK and reports that the fonts location
		// changed; other results go straight to super.
		if (resultCode == Activity.RESULT_OK && requestCode == Strings.REQUESTCODE_PREFERENCES && data.hasExtra(Strings.EXTRAS_FONTSLOCATIONCHANGED)) new BasicRefreshFontsTask(getActivity(), mAdapter, mFonts).execute();
		super.onActivityResult(requestCode, resultCode, data);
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
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the preview text and preview colour keys matter; a change to either redraws the
		// visible rows with the new values.
		if (key.equals(getString(R.string.pref_previewTextColour))) mAdapter.notifyDataSetChanged();
		else if (key.equals(getString(R.string.pref_previewText))) mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Starts as true so that refresh, info and defaults report the item as handled; unknown
		// items fall through to super.
		boolean result = true;

		if (item.getItemId() == R.id.menu_item_refresh) new BasicRefreshFontsTask(getActivity(), mAdapter, mFonts).execute();
		else if (item.getItemId() == R.id.menu_item_info) showInfo();
		else if (item.getItemId() == R.id.menu_item_defaults) defaultFont();
		else result = super.onOptionsItemSelected(item);
		
		return result;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		setFont(position);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CMENU_SET, 0, R.string.cmenuSet);
		menu.add(0, CMENU_PREVIEW, 0, R.string.cmenuPreview);
		menu.add(0, CMENU_RENAME, 0, R.string.cmenuRename);
		menu.add(0, CMENU_DELETE, 0, R.string.cmenuDelete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// The position comes from the menu info on the selected item, not from state saved when
		// the menu was built.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch(item.getItemId()){
		case CMENU_SET:
			setFont(menuInfo.position);
			break;
		case CMENU_PREVIEW:
			new FontPreviewDialog(getActivity(), mAdapter.getItem(menuInfo.position), false, this).show();
			break;
		case CMENU_RENAME:
			renameFont(menuInfo.position);
			break;
		case CMENU_DELETE:
			deleteFont(menuInfo.position);
			break;
		}
		
		// Even when a case above handled the item, the value returned is whatever super reports.
		return super.onContextItemSelected(item);
	}
	
	private void showInfo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.dialogInfoTitle)
			.setMessage(Html.fromHtml(getString(R.string.dialogInfoMessage)))
			.setCancelable(false)
			.setPositiveButton(R.string.dialogButtonContinue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// commit writes the flag synchronously before the dialog closes, so the next
					// start skips the info dialog.
					getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("firstRun", false).commit();
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Maps a list position to its Font through the adapter, so clicks and the context menu share
	 * one confirmation path.
	 */
	private void setFont(int position){
		setFont(mAdapter.getItem(position));
	}

	/**
	 * Public, so code outside this fragment can ask for the confirmation dialog with a Font
	 * directly. Apply starts BasicSetFontTask for that font. Preview opens FontPreviewDialog with
	 * its flag set to true, unlike the context menu preview, which passes false.
	 */
	public void setFont(final Font font){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(String.format(getString(R.string.dialogFontSetTitle), font.getName()))
			.setMessage(String.format(getString(R.string.dialogFontSetMessage), font.getName()))
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new BasicSetFontTask(getActivity(), font).execute();
				}
			})
			.setNeutralButton(R.string.dialogButtonPreview, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new FontPreviewDialog(getActivity(), font, true, ListBasic.this).show();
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
	 * Calls checkSize on the default font files before the dialog appears, so these checks run
	 * even if the user then cancels. When Functions.isMIUI() is true, three files are checked;
	 * otherwise DefaultFont-Mono.ttf is checked as well.
	 */
	private void defaultFont(){		
		if (Functions.isMIUI()) {
			mCommandLine.checkSize("/system/fonts/DefaultFont.ttf");
			mCommandLine.checkSize("/system/fonts/DefaultFont-Bold.ttf");
			mCommandLine.checkSize("/system/fonts/DefaultFont-Clockopia.ttf");
		} else {
			mCommandLine.checkSize("/system/fonts/DefaultFont.ttf");
			mCommandLine.checkSize("/system/fonts/DefaultFont-Bold.ttf");
			mCommandLine.checkSize("/system/fonts/DefaultFont-Mono.ttf");
			mCommandLine.checkSize("/system/fonts/DefaultFont-Clockopia.ttf");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.dialogFontDefaultTitle)
			.setMessage(R.string.dialogFontDefaultMessage)
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new BasicDefaultFontTask(getActivity()).execute();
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
	 * The EditText starts with the current name. Whatever text is in it when Apply is pressed,
	 * even if unchanged or empty, goes to BasicRenameFontTask together with the adapter, so the
	 * task can update the shown row.
	 */
	private void renameFont(int position){
		final Font font = mAdapter.getItem(position);
		final EditText editText = new EditText(getActivity());
		editText.setText(font.getName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_dialog_menu_generic)
			.setTitle(String.format(getString(R.string.dialogFontRenameTitle), font.getName()))
			.setView(editText)
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new BasicRenameFontTask(getActivity(), mAdapter, font).execute(editText.getText().toString());
				}
			})
			.setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * The Font is captured when the dialog is built, so the delete task acts on that object even
	 * if the list changes while the dialog is open.
	 */
	private void deleteFont(int position){
		final Font font = mAdapter.getItem(position);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(String.format(getString(R.string.dialogFontDeleteTitle), font.getName()))
			.setMessage(R.string.dialogFontDeleteMessage)
			.setCancelable(true)
			.setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new BasicDeleteFontTask(getActivity(), mAdapter, font).execute();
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
