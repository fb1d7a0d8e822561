/*
 * Fragment listing the fonts recorded by the shared DataHelper as set, letting the user replace,
 * preview or restore each one, or restore all of them from the options menu. One shared Cursor
 * drives both the list adapter and every task, and the tasks act on whichever row that cursor is
 * on. A tap or "set" item remembers the row, opens FontChooser, and on its result moves the cursor
 * back to that row before asking for confirmation in setFont. Changes run in the Advanced*Task
 * classes, and onResume requeries so the list reflects them.
 */
package com.talrolor.fontchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.ads.AdView;
import com.talrolor.fontchanger.adapters.AdvancedCursorAdapter;
import com.talrolor.fontchanger.dialogs.FontPreviewDialog;
import com.talrolor.fontchanger.fontchooser.FontChooser;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.Font;
import com.talrolor.fontchanger.tasks.AdvancedRestoreFontTask;
import com.talrolor.fontchanger.tasks.AdvancedRestoreFontsTask;
import com.talrolor.fontchanger.tasks.AdvancedSetFontTask;
import com.talrolor.fontchanger.tasks.AdvancedStartUpTask;

import java.io.File;
import java.util.Locale;

/**
 * Advanced font setter (font changer)
 */
public class ListAdvanced extends ListFragment {

    private static final String TAG = ListAdvanced.class.getSimpleName();

    /**
     * Locale applied at startup, reapplied on configuration changes.
     */
    private Locale mLocale;

    private DataHelper mDataHelper;
    /**
     * Cursor over DataHelper.getSetFonts(), shared with the adapter and the tasks; its current
     * position selects the font a dialog or task acts on.
     */
    private Cursor mCursor;
    private AdvancedCursorAdapter mAdapter;

    /**
     * Context menu item ids; RESTORE is added only for rows that have something to restore.
     */
    private static final int CMENU_SET = 0, CMENU_PREVIEW = 1, CMENU_RESTORE = 2;

    /**
     * Row chosen before FontChooser opens, kept because the result arrives later in
     * onActivityResult after the list may have moved the cursor.
     */
    private int mCursorPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_advanced, container, false);
        // Full builds hide the ad banner.
        if (Functions.isFullVersion(getActivity()))
            ((AdView) view.findViewById(R.id.list_advanced_adview)).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the adapter is created so list rows render in the chosen language.
        mLocale = Functions.updateLanguage(getActivity());

        // Load the set fonts from the database
        mDataHelper = Main.mDataHelper;
        mCursor = mDataHelper.getSetFonts();
        // Hands the cursor's lifecycle to the Activity, which deactivates and requeries it around
        // stop and restart.
        getActivity().startManagingCursor(mCursor);

        // Startup task is given the same cursor the list displays.
        new AdvancedStartUpTask(getActivity(), mCursor).execute();

        // Initialize the CursorAdapter
        mAdapter = new AdvancedCursorAdapter(getActivity(), mCursor);
        setListAdapter(mAdapter);

        // Register context menu
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes rows so changes made by tasks or other screens show when the fragment returns.
        mCursor.requery();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful FontChooser result is handled; cancels and other request codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Strings.REQUESTCODE_FONTCHOOSER) {
                // Reloads the rows, then returns to the row picked before the chooser opened,
                // because setFont reads its target font from the cursor's current row.
                mCursor.requery();
                mCursor.moveToPosition(mCursorPosition);
                setFont(data.getStringExtra(Strings.EXTRAS_CHOSENFONT));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored locale, otherwise a rotation or other configuration change would
        // bring back the system language.
        if (mLocale != null) {
            newConfig.locale = mLocale;
            getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_item_defaults:
                restoreFonts();
                handled = true;
                break;
            default:
                Log.w(TAG, "Unknown options item: (" + item.getItemId() + ", " + item.getTitle() + ")");
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position of the tapped row, used when the chosen font comes back.
        mCursorPosition = position;
        startActivityForResult(new Intent(getActivity(), FontChooser.class), Strings.REQUESTCODE_FONTCHOOSER);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Positions the shared cursor on the long-pressed row; onContextItemSelected then reads
        // that row without moving it again.
        mCursor.moveToPosition(info.position);
        menu.add(0, CMENU_SET, 0, R.string.cmenuSet);
        menu.add(0, CMENU_PREVIEW, 0, R.string.cmenuPreview);
        // Column 2 empty means there is nothing to restore for this row, so the restore item is
        // left out.
        if (!mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2])).equals(""))
            menu.add(0, CMENU_RESTORE, 0, R.string.cmenuRestore);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CMENU_SET:
                // The cursor was placed on the long-pressed row in onCreateContextMenu, so this
                // saves that row for the chooser result.
                mCursorPosition = mCursor.getPosition();
                startActivityForResult(new Intent(getActivity(), FontChooser.class), Strings.REQUESTCODE_FONTCHOOSER);
                break;
            case CMENU_PREVIEW:
                String fontFileName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
                // Previews the font of this row as it currently exists in /system/fonts/.
                Font font = new Font(fontFileName, fontFileName, null, null, "/system/fonts/");
                new FontPreviewDialog(getActivity(), font, false, this).show();
                break;
            case CMENU_RESTORE:
                restoreFont();
                break;
            default:
                Log.w(TAG, "Unknown context item: (" + item.getItemId() + ", " + item.getTitle() + ")");
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks before replacing the font on the cursor's current row with the file at fontLocation;
     * callers must position mCursor first. Apply starts AdvancedSetFontTask with (source path,
     * target file name).
     */
    private void setFont(final String fontLocation) {
        // For "/sdcard/.fontchanger/Arial.ttf" this gives "Arial.ttf", shown in the message and
        // used as the preview name.
        final String sourceFileName = new File(fontLocation).getName();
        // Target name is read now, while the cursor is on the chosen row, and captured by the
        // Apply listener.
        final String fontFileName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(String.format(getString(R.string.dialogFontSetTitle), fontFileName))
                .setMessage(String.format(getString(R.string.dialogFontSetMessageAlternative), fontFileName, sourceFileName))
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AdvancedSetFontTask(getActivity(), mCursor).execute(fontLocation, fontFileName);
                    }
                })
                .setNeutralButton(R.string.dialogButtonPreview, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Preview directory is the path before its last slash; for
                        // "/sdcard/.fontchanger/Arial.ttf" that is "/sdcard/.fontchanger".
                        // fontLocation must contain a slash.
                        Font font = new Font(sourceFileName, sourceFileName, null, null, fontLocation.substring(0, fontLocation.lastIndexOf("/")));
                        FontPreviewDialog preview = new FontPreviewDialog(getActivity(), font, false, ListAdvanced.this);
                        preview.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface previewDialog) {
                                // Builds the confirmation again once the preview closes, so the
                                // user can still apply or cancel. The list has redrawn since,
                                // which moves the cursor, so it goes back to the chosen row first.
                                mCursor.moveToPosition(mCursorPosition);
                                setFont(fontLocation);
                            }
                        });
                        preview.show();
                        // Closes this confirmation while the preview is shown; the preview's
                        // dismiss listener reopens it.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks before restoring the font of the cursor's current row; the restore task works from that
     * same cursor.
     */
    private void restoreFont() {
        String fontName = mCursor.getString(mCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(String.format(getString(R.string.dialogRestoreFontTitle), fontName))
                .setMessage(String.format(getString(R.string.dialogRestoreFontMessage), fontName))
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AdvancedRestoreFontTask(getActivity(), mCursor).execute();
                    }
                })
                .setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks before restoring every listed font, started from the "defaults" options item.
     */
    private void restoreFonts() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialogRestoreFontsTitle)
                .setMessage(R.string.dialogRestoreFontsMessage)
                .setCancelable(true)
                .setPositiveButton(R.string.dialogButtonApply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new AdvancedRestoreFontsTask(getActivity(), mCursor).execute();
                    }
                })
                .setNegativeButton(R.string.dialogButtonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }
}
