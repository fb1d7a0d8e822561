/*
 * Copies one font file over the system clock font in the background and then either calls
 * Functions.reboot or shows an error dialog. doInBackground picks the source from the device type
 * and the clock preference, queues one COPY to Clockopia.ttf on a system-partition Operation,
 * commits it and returns 0, -1 for an unknown device or -2 for too little space. onPreExecute
 * shows a non-cancelable progress dialog; onPostExecute dismisses it and reads mMessage or the
 * space fields that the background step set for the error codes.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.dialogs.GenericErrorDialog;
import com.talrolor.fontchanger.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.Operation;

public class PreferencesClockBehaviourTask extends AsyncTask<Void, Integer, Integer> {
   private static final String TAG = PreferencesClockBehaviourTask.class.getSimpleName();

   /**
    * Used on both threads, for the preference lookup, the dialogs and the reboot call.
    */
   private Context mContext;
   private ProgressDialog mProgressDialog;

   /**
    * Filled only when -1 is returned; onPostExecute passes it to GenericErrorDialog.
    */
   private String mMessage;
   /**
    * Both space values come from NotEnoughSpaceException on the -2 path and are read later on the
    * UI thread.
    */
   private long mSpaceAvailable;
   private long mSpaceNeeded;

   public PreferencesClockBehaviourTask(Context context) {
      this.mContext        = context;
      // Created once so that the pre and post steps work on the same dialog.
      this.mProgressDialog = new ProgressDialog(mContext);
   }

   @Override
   protected Integer doInBackground(Void... params) {
      /* Get the preference for Clock Font Use Regular */
      boolean regularAsClock = Functions.isPrefClockFontUseRegular(mContext);
      String source, dest;

      Operation operation = new Operation(Operation.Partition.SYSTEM);

      // The destination is Clockopia.ttf on every supported device type; only the source changes.
      // When regularAsClock is true it is the device's regular font, otherwise
      // DefaultFont-Clockopia.ttf. For example, MIUI with the preference on copies Arial.ttf onto
      // Clockopia.ttf.
      switch (Functions.getDeviceType()) {
         case ANDROID: {
            if (regularAsClock) {
               source = "/system/fonts/DroidSans.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Clockopia.ttf";
            }

            dest = "/system/fonts/Clockopia.ttf";

            break;
         }
         // Android ICS
         case ANDROID_ICS: {
            if (regularAsClock) {
               source = "/system/fonts/Roboto-Regular.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Clockopia.ttf";
            }

            dest = "/system/fonts/Clockopia.ttf";

            break;
         }
         // MIUI
         case MIUI: {
            if (regularAsClock) {
               source = "/system/fonts/Arial.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Clockopia.ttf";
            }

            dest = "/system/fonts/Clockopia.ttf";

            break;
         }
         case GT540: {
            if (regularAsClock) {
               source = "/system/fonts/SJSans.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Clockopia.ttf";
            }

            dest = "/system/fonts/Clockopia.ttf";

            break;
         }
         // Unsupported Device type
         default: {
            // Returns before any operation is queued, so nothing is committed.
            mMessage = "Unknown device type";
            Log.e(TAG, mMessage);
            return -1;
         }
      }

      operation.addOperation(Operation.Type.COPY, source, dest);

      try {
         // A space shortfall is the only failure caught here, and it becomes -2 with the byte
         // counts kept for the dialog.
         operation.commit();
      }
      catch (NotEnoughSpaceException e) {
         Log.w(TAG, e.getMessage());

         mSpaceAvailable = e.getBytesAvailable();
         mSpaceNeeded    = e.getBytesNeeded();

         return -2;
      }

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

      // Only 0, -1 and -2 come from doInBackground, and each has its own branch.
      switch (result) {
         case 0: {
            Functions.reboot(mContext, null);
            break;
         }
         case -1: {
            new GenericErrorDialog(mContext, mMessage, null).show();
            break;
         }
         case -2: {
            new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
            break;
         }
      }
   }

}
