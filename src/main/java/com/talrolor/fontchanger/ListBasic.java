package com.talrolor.fontchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.ads.AdView;
import com.talrolor.fontchanger.adapters.FontAdapter;
import com.talrolor.fontchanger.dialogs.FontPreviewDialog;
import com.talrolor.fontchanger.objects.Font;
import com.talrolor.fontchanger.tasks.BasicDefaultFontTask;
import com.talrolor.fontchanger.tasks.BasicDeleteFontTask;
import com.talrolor.fontchanger.tasks.BasicRefreshFontsTask;
import com.talrolor.fontchanger.tasks.BasicRenameFontTask;
import com.talrolor.fontchanger.tasks.BasicSetFontTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Font list for the Basic tab. It listens for preference changes so the rows redraw when the
 * preview text or colour setting changes.
 */
public class ListBasic extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = ListBasic.class.getSimpleName();

    /**
     * Item ids for the row context menu, matched in onContextItemSelected.
     */
    private static final int CMENU_SET = 10;
    private static final int CMENU_PREVIEW = 11;
    private static final int CMENU_RENAME = 12;
    private static final int CMENU_DELETE = 13;

    private FontAdapter mAdapter;
    private List<Font> mFonts;
    private Locale mLocale;

    /*
     * OVERRIDDEN METHODS !!!
     * 
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_basic, container, false);
        // The ad view is still inflated in the full version and is only hidden.
        if (Functions.isFullVersion(getActivity()))
            ((AdView)v.findViewById(R.id.list_basic_adview)).setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLocale = Functions.updateLanguage(getActivity());

        // The adapter wraps this same list instance, and the refresh task and selectAllFonts are
        // handed it too. Assigning a new list here would leave the adapter showing the old one.
        mFonts = new ArrayList<Font>();
        mAdapter = new FontAdapter(getActivity(), R.layout.list_basic_row, mFonts);
        setListAdapter(mAdapter);

        registerForContextMenu(getListView()); // enable context menu for list

        // check if a refresh is needed
        if (Functions.isPrefRefresh(getActivity())) {
            // refresh list
            new BasicRefreshFontsTask(getActivity(), mAdapter, mFonts).execute();
        } else {
            // get the stored fonts from the data helper
            Main.mDataHelper.selectAllFonts(mFonts);
            // Loading from the data helper fills the shared list, and rows appear only after the
            // adapter is told that the list changed.
            mAdapter.notifyDataSetChanged();
        }

        // check if application has been run for the first time
        SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        // "firstRun" defaults to true, so the info dialog appears on every creation until its
        // Continue button stores false.
        if (sp.getBoolean("firstRun", true)) {
            showInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed only when the activity is finishing. While the fragment is
        // merely paused it stays registered, and onResume registers it again.
        if (getActivity().isFinishing())
            getActivity().getSharedPreferences(getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a RESULT_OK arrives from the Preferences screen, data must be non-null, because
        // hasExtra is called on it directly.
        if (resultCode == Activity.RESULT_OK && requestCode == Strings.REQUESTCODE_PREFERENCES) {
            if (data.hasExtra(Strings.EXTRAS_FONTSLOCATIONCHANGED)) {
                // list needs a refresh because font path has been changed
                new BasicRefreshFontsTask(getActivity(), mAdapter, mFonts).execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Puts the language chosen by updateLanguage back after a configuration change, so strings
        // do not revert to the system locale. A null mLocale means there is no override.
        if (mLocale != null) {
            newConfig.locale = mLocale;
            getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the preview text and preview colour change how rows look, so every other key is
        // ignored.
        if (key.equals(getString(R.string.pref_previewTextColour))) {
            mAdapter.notifyDataSetChanged();
        } else if (key.equals(getString(R.string.pref_previewText))) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_refresh:
            new BasicRefreshFontsTask(getActivity(), mAdapter, mFonts).execute();
            break;
        case R.id.menu_item_info:
            showInfo();
            break;
        case R.id.menu_item_defaults:
            defaultFont();
            break;
        default:
            Log.w(TAG, "Unknown options item: (" + item.getItemId() + ", " + item.getTitle() + ")");
            // Main passes items it does not handle to the selected tab's fragment, which is how
            // refresh, info and defaults arrive here. Anything else goes back to super.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        setFont(position);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CMENU_SET, 0, R.string.cmenuSet);
        menu.add(0, CMENU_PREVIEW, 0, R.string.cmenuPreview);
        menu.add(0, CMENU_RENAME, 0, R.string.cmenuRename);
        menu.add(0, CMENU_DELETE, 0, R.string.cmenuDelete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu was registered on the ListView, so the menu info is an AdapterContextMenuInfo
        // and its position indexes the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case CMENU_SET:
            setFont(info.position);
            break;
        case CMENU_PREVIEW:
            FontPreviewDialog fontPreviewDialog = new FontPreviewDialog(getActivity(), mAdapter.getItem(info.position),
                    false, this);
            fontPreviewDialog.show();
            break;
        case CMENU_RENAME:
            renameFont(info.position);
            break;
        case CMENU_DELETE:
            deleteFont(info.position);
            break;
        default:
            Log.w(TAG, "Unknown context item: (" + item.getItemId() + ", " + item.getTitle() + ")");
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     * CUSTOM METHODS !!!
     * 
     */

    private void showInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialogInfoTitle)
                .setMessage(Html.fromHtml(getString(R.string.dialogInfoMessage)))
                .setCancelable(false)
                .setPositiveButton(R.string.dialogButtonContinue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // commit writes synchronously, so the flag is stored before the
                                // click returns. The dialog is not cancelable, so Continue is the
                                // only way it ends.
                                getActivity().getSharedPreferences(
                                        getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                                        .edit().putBoolean("firstRun", false).commit();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setFont(int position) {
        setFont(mAdapter.getItem(position));
    }

    /**
     * Applying happens only after confirmation. Preview opens the preview dialog with this
     * fragment passed in.
     */
    public void setFont(final Font font) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(String.format(getString(R.string.dialogFontSetTitle), font.getName()))
                .setMessage(String.format(getString(R.string.dialogFontSetMessage), font.getName()))
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new BasicSetFontTask(getActivity(), font).execute();
                            }
                        })
                .setNeutralButton(R.string.dialogButtonPreview,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FontPreviewDialog fontPreviewDialog = new FontPreviewDialog(getActivity(), font, true, ListBasic.this);
                                fontPreviewDialog.show();
                            }
                        })
                .setNegativeButton(R.string.dialogButtonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void defaultFont() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialogFontDefaultTitle)
                .setMessage(R.string.dialogFontDefaultMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new BasicDefaultFontTask(getActivity()).execute();
                            }
                        })
                .setNegativeButton(R.string.dialogButtonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void renameFont(int position) {
        // The font is captured when the menu opens. The dialog acts on that object even if the
        // list is refreshed while the dialog is showing.
        final Font font = mAdapter.getItem(position);
        final EditText editText = new EditText(getActivity());
        editText.setText(font.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_dialog_menu_generic)
                .setTitle(String.format(getString(R.string.dialogFontRenameTitle), font.getName()))
                .setView(editText)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The new name is read when Apply is pressed and is handed to the
                                // task as typed, with no trimming or empty check here.
                                new BasicRenameFontTask(getActivity(), mAdapter, font).execute(editText.getText()
                                        .toString());
                            }
                        })
                .setNegativeButton(R.string.dialogButtonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteFont(int position) {
        // The font is captured when the menu opens, so Apply deletes that object even if the rows
        // have shifted since.
        final Font font = mAdapter.getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(String.format(getString(R.string.dialogFontDeleteTitle), font.getName()))
                .setMessage(R.string.dialogFontDeleteMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                new BasicDeleteFontTask(getActivity(), mAdapter, font).execute();
                            }
                        })
                .setNegativeButton(R.string.dialogButtonCancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
