/*
 * Moves the folder that holds the app's fonts to a new path and rewrites stored font paths to
 * match. The constructor normalises the new path to end in "/". doInBackground compares it with
 * the current preference value, defaulting to "/sdcard/.fontchanger/". If the target folder
 * exists, files move one by one and database rows whose path matches exactly are updated.
 * Otherwise the whole folder is renamed and the old path prefix is replaced in every row.
 * onPostExecute reports success as an activity result, or failure with a toast.
 */
package com.talrolor.fontchangerlite.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.Toast;

import com.talrolor.fontchangerlite.Main;
import com.talrolor.fontchangerlite.R;
import com.talrolor.fontchangerlite.Strings;
import com.talrolor.fontchangerlite.objects.DataHelper;

import java.io.File;

public class PreferencesFontsLocationTask extends AsyncTask<Void, Integer, Boolean> {

    private Context mContext;
    private Preference mPreference;

    private String mNewValue;

    private DataHelper mDataHelper;

    private ProgressDialog mProgressDialog;

    public PreferencesFontsLocationTask(Context context, Preference preference, Object newValue) {
        mContext = context;
        mPreference = preference;

        // make sure value has "/" at end
        mNewValue = ((String) newValue).endsWith("/") ? (String) newValue : ((String) newValue) + "/";

        mDataHelper = Main.mDataHelper;

        mProgressDialog = new ProgressDialog(mContext);
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
        // Same value means nothing to move. This returns false, so onPostExecute shows the failure
        // toast.
        if (mPreference.getSharedPreferences().getString(mPreference.getKey(), "/sdcard/.fontchanger/").equals(mNewValue)) {
            // new value of fonts location is the same as previous one

            return false;
        } else {
            // rename old fonts location to new one

            File newFontsLocation = null;

            // Constructing a File never touches the disk, so only a bad argument can fail here.
            try {
                // create new location
                newFontsLocation = new File(mNewValue);
            } catch (Exception e) {
                return false;
            }

            // An existing target gets a file-by-file move, because renameTo cannot replace an
            // existing directory.
            if (newFontsLocation.exists()) {
                // if directory already exists, move content of old fonts location to this location

                // get old fonts location File
                File oldFontsLocation = new File(mPreference.getSharedPreferences().getString(mPreference.getKey(), "/sdcard/.fontchanger/"));

                // move fonts; a missing old folder lists as null and has none
                File[] oldFonts = oldFontsLocation.listFiles();
                // listFiles returns null for a missing or unreadable folder. The empty array turns
                // that into "no fonts to move".
                for (File i : (oldFonts != null) ? oldFonts : new File[0]) {
                    String oldFontPath = i.getPath();

                    // On the first failed rename the task stops. Files moved before it stay in the
                    // new folder, and their database rows are already updated.
                    if (!i.renameTo(new File(newFontsLocation.getPath() + "/" + i.getName()))) {
                        // move failed..

                        return false;
                    }

                    // fix database
                    Cursor cursor = mDataHelper.getSetFonts();
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String fontPath = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));

                        if (fontPath.equals(oldFontPath)) {
                            mDataHelper.setSetFont(cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1])), newFontsLocation.getPath() + "/" + i.getName());
                        }

                        cursor.moveToNext();
                    }
                    cursor.close();
                }

                // java.io.File.delete removes only an empty directory. Its result is ignored, so
                // leftover entries keep the old folder.
                oldFontsLocation.delete();

                return true;
            } else {
                // if directory is new, we just have to rename old fonts location

                if (new File(mPreference.getSharedPreferences().getString(mPreference.getKey(), "/sdcard/.fontchanger/")).renameTo(newFontsLocation)) {
                    // get old fonts location File
                    File oldFontsLocation = new File(mPreference.getSharedPreferences().getString(mPreference.getKey(), "/sdcard/.fontchanger/"));

                    // fix database
                    Cursor cursor = mDataHelper.getSetFonts();
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String fontPath = cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));

                        // Prefix rewrite: "/sdcard/.fontchanger/Foo.ttf" with new "/mnt/fonts/"
                        // becomes "/mnt/fonts/Foo.ttf". replace changes every occurrence in the
                        // string.
                        if (fontPath.contains(oldFontsLocation.getPath())) {
                            mDataHelper.setSetFont(cursor.getString(cursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1])), fontPath.replace(oldFontsLocation.getPath(), newFontsLocation.getPath()));
                        }

                        cursor.moveToNext();
                    }
                    cursor.close();

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // we are done, we can dismiss progress
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // notify Main Activity that user changed fonts location
        if (result) {
            ((Activity) mContext).setResult(Activity.RESULT_OK, new Intent().putExtra(Strings.EXTRAS_FONTSLOCATIONCHANGED, true));
        } else {
            Toast.makeText(mContext, R.string.toastFontsLocationChangeFailed, Toast.LENGTH_LONG).show();
        }
    }
}
