/*
 * Reacts to connectivity broadcasts: when the active network is connected, it starts a background
 * thread that syncs offline coupons, while a no-connectivity broadcast is only logged.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mimelor.SClientManager;

public class NetworkStateReceiver extends BroadcastReceiver{
	static final String TAG = "NetworkStateReceiver";
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "Network connectivity change");
		// Broadcasts without extras are ignored entirely, and only the CONNECTED state of the
		// active network triggers a sync.
		if(intent.getExtras()!=null) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
				Log.i(TAG, "Network " + ni.getTypeName() + " connected");
				try {
					performAction(context, true);
				} catch (Exception e) {
					
				}
			} 
		}
		if(intent.getExtras()!=null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
			Log.d(TAG, "There's no network connectivity");
		}
	}
	
	/**
	 * The sync runs on a new thread, one per qualifying broadcast, so onReceive returns at once.
	 * Its result is only logged, and a failure to start the thread is swallowed.
	 */
	private void performAction(final Context context , boolean isConnected) {
		if (isConnected) {
			Thread thread = null;
			try {
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean sync = SClientManager.getInstance().syncOfflineCouponsSynchronusly(context);
						if (sync) {
							Log.d(TAG, "Coupons synced");
						}
					}
				});
				thread.start();
			} catch (Exception  e) {
				
			}
		}
	}

}
