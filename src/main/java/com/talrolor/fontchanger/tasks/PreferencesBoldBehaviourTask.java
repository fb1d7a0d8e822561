/*
 * Copies one font file over the system bold font slot in the background and then either calls
 * Functions.reboot or shows an error dialog. doInBackground chooses a source and destination path
 * from the device type and the bold preference, queues a single COPY on an Operation for the
 * system partition, commits it and returns a code: 0 for success, -1 for an unknown device, -2 for
 * too little space. onPreExecute shows a non-cancelable progress dialog, and onPostExecute
 * dismisses it and acts on that code. For the error codes it reads mMessage or the space fields
 * that doInBackground filled before returning.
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

public class PreferencesBoldBehaviourTask extends AsyncTask<Void, Integer, Integer> {
   private static final String TAG = PreferencesBoldBehaviourTask.class.getSimpleName();

   /**
    * Used on both the background and UI threads, to read preferences, build dialogs and reboot.
    */
   private Context mContext;
   private ProgressDialog mProgressDialog;

   /**
    * Set only on the unknown-device path, just before -1 is returned, and read by onPostExecute
    * for the error dialog.
    */
   private String mMessage;
   /**
    * Both space fields are copied from the NotEnoughSpaceException on the -2 path so the UI thread
    * can show them.
    */
   private long mSpaceAvailable;
   private long mSpaceNeeded;

   public PreferencesBoldBehaviourTask(Context context) {
      this.mContext        = context;
      // Built here so that onPreExecute and onPostExecute show and dismiss the same dialog
      // instance.
      this.mProgressDialog = new ProgressDialog(mContext);
   }

   @Override
   protected Integer doInBackground(Void... params) {
      /* Get the preference for Bold Font Using Regular */
      boolean regularAsBold = Functions.isPrefBoldFontUseRegularWhenMissing(mContext);
      String source, dest;

      Operation operation = new Operation(Operation.Partition.SYSTEM);

      // Each device type has its own bold destination; the source is that device's regular font
      // when regularAsBold is true, otherwise DefaultFont-Bold.ttf. For example, ANDROID_ICS with
      // the preference off copies DefaultFont-Bold.ttf onto Roboto-Bold.ttf.
      switch (Functions.getDeviceType()) {
         case ANDROID: {
            if (regularAsBold) {
               source = "/system/fonts/DroidSans.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Bold.ttf";
            }

            dest = "/system/fonts/DroidSans-Bold.ttf";

            break;
         }
         // Android ICS
         case ANDROID_ICS: {
            if (regularAsBold) {
               source = "/system/fonts/Roboto-Regular.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Bold.ttf";
            }

            dest = "/system/fonts/Roboto-Bold.ttf";

            break;
         }
         // MIUI
         case MIUI: {
            if (regularAsBold) {
               source = "/system/fonts/Arial.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Bold.ttf";
            }

            dest = "/system/fonts/Arial-Bold.ttf";

            break;
         }
         case GT540: {
            if (regularAsBold) {
               source = "/system/fonts/SJSans.ttf";
            }
            else {
               source = "/system/fonts/DefaultFont-Bold.ttf";
            }

            dest = "/system/fonts/SJSans-Bold.ttf";

            break;
         }
         // Unsupported Device type
         default: {
            // Returns before anything is queued, so no commit happens for an unknown device.
            mMessage = "Unknown device type";
            Log.e(TAG, mMessage);
            return -1;
         }
      }

      operation.addOperation(Operation.Type.COPY, source, dest);

      try {
         // Only NotEnoughSpaceException is caught here; the byte counts it carries feed the space
         // dialog.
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

      // doInBackground produces only 0, -1 and -2, and each maps to one action below.
      switch (result) {
         case 0: {
            // The copied font takes effect after this reboot call, which is passed null as its
            // second argument.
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
