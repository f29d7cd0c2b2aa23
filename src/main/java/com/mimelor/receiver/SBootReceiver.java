package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mimelor.SClientManager;

/**
 * Starts monitoring on any broadcast it receives. A failure is only printed.
 */
public class SBootReceiver extends BroadcastReceiver {

	private static final String TAG = "SLocationReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {

		Log.d(TAG, "onReceive");

		try {
			SClientManager.getInstance().startMonitoring(context);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

}
