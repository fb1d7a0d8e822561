/*
 * Copies the bundled default font set for the detected device type onto the system partition,
 * records that bold is available and asks for a reboot. doInBackground chooses one of four Strings
 * tables by Functions.getDeviceType and queues it as COPY operations in a single Operation; any
 * other type queues nothing but still commits. A NotEnoughSpaceException gives -1, with space
 * figures stored for onPostExecute's dialog.
 */
package com.talrolor.fontchanger.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talrolor.fontchanger.Functions;
import com.talrolor.fontchanger.R;
import com.talrolor.fontchanger.Strings;
import com.talrolor.fontchanger.dialogs.SpaceCheckFailedDialog;
import com.talrolor.fontchanger.exceptions.NotEnoughSpaceException;
import com.talrolor.fontchanger.objects.Operation;

public class BasicDefaultFontTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = BasicDefaultFontTask.class.getSimpleName();
	
	private Context mContext;
	private ProgressDialog mProgressDialog;

	private long mSpaceAvailable;
	private long mSpaceNeeded;
	
	public BasicDefaultFontTask(Context context) {
		mContext = context;
		
		mProgressDialog = new ProgressDialog(mContext);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Operation operation = new Operation(Operation.Partition.SYSTEM);

		switch (Functions.getDeviceType()) {
		case ANDROID:
			operation.addOperations(Operation.Type.COPY, Strings.FONTS_ANDROID, true);
			break;
		case ANDROID_ICS:
			operation.addOperations(Operation.Type.COPY, Strings.FONTS_ANDROID_ICS, true);
			break;
		case MIUI:
			operation.addOperations(Operation.Type.COPY, Strings.FONTS_MIUI, true);
			break;
		case GT540:
			operation.addOperations(Operation.Type.COPY, Strings.FONTS_GT540, true);
			break;
		default:
			break;
		}

		try {
			operation.commit();
		} catch (NotEnoughSpaceException e) {
			Log.w(TAG, e.getMessage());
			
			mSpaceAvailable = e.getBytesAvailable();
			mSpaceNeeded = e.getBytesNeeded();
			
			return -1;
		}

		// Reached only after commit succeeded, so a space failure leaves the preference unchanged.
		Functions.setPrefHasBold(mContext, true);

		return 0;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		mProgressDialog.setMessage(mContext.getString(R.string.progressMessageSettingDefaultFont));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		switch (result) {
		case -1:
			new SpaceCheckFailedDialog(mContext, mSpaceAvailable, mSpaceNeeded).show();
			break;
		// Result 0, the only other value, triggers the reboot.
		default:
			Functions.reboot(mContext, null);
			break;
		}
	}
}
