/*
 * Moves the user's fonts folder to a new path in the background and rewrites stored font paths to
 * match. The constructor adds a trailing slash to the typed path and reads the current location
 * from preferences. doInBackground checks external storage, rejects an unchanged or unwritable
 * target, and then either moves the whole folder when the target does not exist or moves only the
 * .ttf files into an existing one. It then rewrites every set-font row whose path contains the old
 * location. onPostExecute maps codes 0 to -5 to a preference update, a card dialog or a failure
 * toast.
 */
package com.talrolor.fontchanger.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.objects.DataHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PreferencesFontsLocationTask extends AsyncTask<Void, Integer, Integer> {
   private static final String TAG = PreferencesFontsLocationTask.class.getSimpleName();

   private Context mContext;
   private ProgressDialog mProgressDialog;

   private final String mOldValue;
   private final String mNewValue;
   private final String mTypedValue;

   public PreferencesFontsLocationTask(Context context, Object newValue) {
      this.mContext        = context;
      // The preference value must be a String, otherwise this cast throws in the constructor.
      this.mTypedValue     = (String) newValue;

      // For example, "/sdcard/fonts" becomes "/sdcard/fonts/"; mTypedValue keeps the user's
      // spelling for the preference text shown later.
      this.mNewValue       = mTypedValue.endsWith("/") ? mTypedValue : mTypedValue.concat("/");
      // Read once at construction and compared as a plain string below, so two spellings of the
      // same folder do not count as equal.
      this.mOldValue       = Functions.getPrefFontsLocation(mContext);

      this.mProgressDialog = new ProgressDialog(mContext);
   }

   @Override
   protected Integer doInBackground(Void... params) {
      if (!Functions.isExtPresent()) {
         return -1;
      }

      // An unchanged location is reported as -2, which shares the failure toast with the real
      // errors.
      if (mOldValue.equals(mNewValue)) {
         return -2;
      }

      File oldLocation = new File(mOldValue);
      File newLocation = new File(mNewValue);

      // canWrite() is false for a folder that does not exist yet, which the move below creates
      if (newLocation.exists() && !newLocation.canWrite()) {
         Log.w(TAG, "Cannot write to: " + newLocation.getPath());
         return -3;
      }

      // When the target is missing, the whole old folder is moved under the new name, and nothing
      // is filtered.
      if (!newLocation.exists()) {
         try {
            FileUtils.moveDirectory(oldLocation, newLocation);
         }
         catch (IOException e) {
            Log.w(TAG, "Failed to move directory: " + e.getMessage());
            return -4;
         }
      }
      else if (newLocation.exists()) {
         // One filter instance is used for this listing, so its keepOldLocation flag covers every
         // entry of the old folder.
         FontFilter fontFilter = new FontFilter();
         File[]     files      = oldLocation.listFiles(fontFilter);

         // A missing old folder lists as null and has no files to move.
         for (File file : (files != null) ? files : new File[0]) {
            try {
               // The true argument lets the target directory be created. A failure returns -5 at
               // once, which leaves files already moved in the new folder and skips the database
               // update.
               FileUtils.moveFileToDirectory(file, newLocation, true);
            }
            catch (IOException e) {
               Log.w(TAG, "Failed to move file: " + e.getMessage());
               return -5;
            }
         }

         // The old folder is removed only when every entry was a .ttf. For example, a folder with
         // a.ttf and notes.txt has a.ttf moved and notes.txt sets the flag, so the folder stays.
         if (!fontFilter.keepOldLocation) {
            oldLocation.delete();
         }
      }

      /* Update database entries that pointed to the old location */
      DataHelper dataHelper = Main.mDataHelper;
      // Column 1 holds the font name and column 2 the path it is set to.
      Cursor fontsCursor = dataHelper.getSetFonts();

      while (fontsCursor.moveToNext()) {
         String name  = fontsCursor.getString(
               fontsCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
         String setTo = fontsCursor.getString(
               fontsCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));

         // getPath() has no trailing slash, so an old value "/sdcard/old/" matches as
         // "/sdcard/old". A row "/sdcard/old/a.ttf" becomes "/sdcard/new/a.ttf".
         if (setTo.contains(oldLocation.getPath())) {
            setTo = setTo.replace(oldLocation.getPath(), newLocation.getPath());
            dataHelper.setSetFont(name, setTo);
         }
      }

      fontsCursor.close();

      return 0;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();

      mProgressDialog.setMessage(mContext.getString(R.string.progressMessageApplyingChanges));
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
   }

   @Override
   protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if (mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }

      switch (result) {
         // The new location is stored as typed, and the caller receives
         // fontsLocationChanged=true. mContext must be the Preferences screen.
         case 0: {
            ((EditTextPreference) ((PreferenceActivity) mContext).findPreference(
                  mContext.getString(R.string.pref_fontsLocation))).setText(mTypedValue);
            ((Activity) mContext).setResult(Activity.RESULT_OK,
                  new Intent().putExtra(Strings.EXTRAS_FONTSLOCATIONCHANGED, true));
            break;
         }
         case -1: {
            new CardNotMountedDialog(mContext, null).show();
            break;
         }
         // An unchanged location, an unwritable target and both move failures share one toast.
         case -2:
         case -3:
         case -4:
         case -5: {
            Toast.makeText(mContext, R.string.toastFontsLocationChangeFailed,
                  Toast.LENGTH_LONG).show();
            break;
         }
      }
   }

   /**
    * The filter is stateful: accept() returns true for names ending in .ttf in any letter case,
    * and it records any other name it sees.
    */
   private class FontFilter implements FilenameFilter {
      private boolean keepOldLocation = false;

      @Override
      public boolean accept(File dir, String filename) {
         if (filename.toLowerCase().endsWith(".ttf")) {
            return true;
         }
         else {
            keepOldLocation = true;
            return false;
         }
      }
   }

}
