/*
 * Undoes the app's system changes in three stages before asking Android to uninstall it. It queues
 * copies that restore backed-up fonts to /system/fonts and a device-specific MOVE batch, commits
 * them, and then deletes the backup folder. It then restores a saved density through the shared
 * CommandLine and sets the remove preference. Each stage sends a progress value that
 * onProgressUpdate turns into a dialog message. onPostExecute shows a dialog for the error codes,
 * or on success shows a toast, starts the package delete intent and finishes the activity.
 * mContext must be an Activity, because it is cast to one for the density lookup and for finish().
 */
package com.talrolor.fontchanger.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.Main;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.dialogs.CardNotMountedDialog;
import com.talrolor.fontchanger.dialogs.GenericErrorDialog;
import com.talrolor.fontchanger.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.CommandLine;
import com.talrolor.fontchanger.objects.DataHelper;
import com.talrolor.fontchanger.objects.Operation;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PreferencesRemoveFontChanger extends AsyncTask<Void, Integer, Integer> {
   private static final String TAG = PreferencesRemoveFontChanger.class.getSimpleName();

   private Context mContext;
   private ProgressDialog mProgressDialog;

   private String mMessage;
   private long mSpaceAvailable;
   private long mSpaceNeeded;

   public PreferencesRemoveFontChanger(Context context) {
      this.mContext        = context;
      this.mProgressDialog = new ProgressDialog(mContext);
   }

   @Override
   protected Integer doInBackground(Void... params) {
      if (!Functions.isExtPresent()) {
         return -1;
      }

      publishProgress(1);
      Operation operation = new Operation(Operation.Partition.SYSTEM);
      // The fonts location is read straight from the default preferences file, with
      // "/sdcard/.fontchanger/" used when unset, and "/backup/" is appended to it.
      String backupFolder = mContext.getSharedPreferences(
            mContext.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString(
            mContext.getString(R.string.pref_fontsLocation),
            "/sdcard/.fontchanger/") + "/backup/";

      /* Restore Default Fonts */
      Cursor fontsCursor = Main.mDataHelper.getSetFonts();

      // A row is skipped when it has no set file or no backup copy. Its backup is queued for
      // copying back only when a system font of the same name exists.
      while (fontsCursor.moveToNext()) {
         String fileName = fontsCursor.getString(
               fontsCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[1]));
         String setFileName = fontsCursor.getString(
               fontsCursor.getColumnIndex(DataHelper.TABLE_COLUMNS_SETFONTS[2]));

         if(TextUtils.isEmpty(setFileName)) {
            continue;
         }

         if (!(new File(backupFolder + fileName).exists())) {
            continue;
         }

         if (new File("/system/fonts/" + fileName).exists()) {
            operation.addOperation(Operation.Type.COPY, backupFolder + fileName, "/system/fonts/" + fileName);
         }
      }

      fontsCursor.close();

      // Each supported device type adds its own list of MOVE operations to the same Operation
      // before the single commit.
      switch (Functions.getDeviceType()) {
         case ANDROID: {
            operation.addOperations(Operation.Type.MOVE, Strings.FONTS_ANDROID, true);
            break;
         }
         // Android ICS
         case ANDROID_ICS: {
            operation.addOperations(Operation.Type.MOVE, Strings.FONTS_ANDROID_ICS, true);
            break;
         }
         // MIUI
         case MIUI: {
            operation.addOperations(Operation.Type.MOVE, Strings.FONTS_MIUI, true);
            break;
         }
         case GT540: {
            operation.addOperations(Operation.Type.MOVE, Strings.FONTS_GT540, true);
            break;
         }
         // Unsupported Device type
         default: {
            mMessage = "Unknown device type";
            Log.e(TAG, mMessage);
            // An unknown device returns -2 before the commit, and so does a backup-deletion
            // failure later on; both show GenericErrorDialog with mMessage.
            return -2;
         }
      }

      try {
         operation.commit();
      }
      catch (NotEnoughSpaceException e) {
         Log.w(TAG, e.getMessage());

         mSpaceAvailable = e.getBytesAvailable();
         mSpaceNeeded    = e.getBytesNeeded();

         return -3;
      }

      // This is reached only after a successful commit.
      Functions.setPrefHasBold(mContext, true);
      publishProgress(2);

      /* Delete fonts from the backup directory */
      try {
         // The system fonts are already restored at this point, so a failure here returns -2 with
         // that partition work done.
         FileUtils.deleteDirectory(new File(backupFolder));
      }
      catch (IOException e) {
         mMessage = e.getMessage();
         Log.e(TAG, mMessage);
         return -2;
      }

      /* Restore the default density */
      publishProgress(3);
      CommandLine commandLine = Main.mCommandLine;

      // The saved density is applied only when its key exists and is non-empty. If the key is
      // missing, the fallback is the current density from getDensity, which is then ignored.
      boolean hasDefault  = mContext.getSharedPreferences(mContext.getPackageName() +
            "_preferences", Context.MODE_PRIVATE).contains(
            mContext.getString(R.string.densityDefault));
      String  defaultLast = mContext.getSharedPreferences(mContext.getPackageName() +
            "_preferences", Context.MODE_PRIVATE).getString(
            mContext.getString(R.string.densityDefault),
            Integer.toString(Functions.getDensity((Activity) mContext)));

      if (hasDefault && !defaultLast.equals("")) {
         commandLine.setDensity(commandLine.getDensity(), defaultLast);
      }

      // send() runs even when setDensity was not called.
      commandLine.send();

      // The remove preference is set only when every earlier step succeeded.
      Functions.setPrefRemove(mContext, true);
      return 0;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();

      mProgressDialog.setTitle(R.string.progressTitleWait);
      mProgressDialog.show();
   }

   @Override
   protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if (mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }

      switch (result) {
         case 0: {
            Toast.makeText(mContext, R.string.toastRemoveFontChangerFinish, Toast.LENGTH_LONG).show();

            // Starts the system delete flow for this app's own package and then closes the calling
            // activity.
            mContext.startActivity(new Intent("android.intent.action.DELETE",
                  Uri.parse("package:" + mContext.getPackageName())));
            ((Activity) mContext).finish();

            break;
         }
         case -1: {
            new CardNotMountedDialog(mContext, null).show();
            break;
         }
         case -2: {
            new GenericErrorDialog(mContext, mMessage, null).show();
            break;
         }
         case -3: {
            new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
         }
      }
   }

   @Override
   protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

      switch (values[0]) {
         case 1: {
            mProgressDialog.setMessage(mContext.getString(R.string.progressMessageSettingDefaultFonts));
            break;
         }
         case 2: {
            mProgressDialog.setMessage(mContext.getString(R.string.progressMessageDeletingBackupFonts));
            break;
         }
         case 3: {
            mProgressDialog.setMessage(mContext.getString(R.string.progressMessageSettingDefaultDensity));
            break;
         }
         default: {
            Log.w(TAG, "Unknown progress update value: " + values[0]);
            break;
         }
      }
   }

}
