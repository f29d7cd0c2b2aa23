/*
 * Reacts to transitions of the user-centred geofence that SLocationReceiver registers with request
 * code 12345. It reads the geofencing event from the broadcast and posts a debug notification
 * naming the transition. On exit it also asks SClientManager to start monitoring again.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mimelor.SClientManager;
import com.mimelor.internal.Utility;

public class SUserGeofenceTransitionReceiver extends BroadcastReceiver {

	private static final String TAG = "SUserGeofenceTransitionReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, String.valueOf(intent.getExtras()));

		GeofencingEvent gfe = GeofencingEvent.fromIntent(intent);

		// A null event ends the broadcast without any notification.
		if (gfe == null) {
			Log.d(TAG, "geofence event not found");
			return;
		}
		// Any value other than dwell, enter or exit falls through to the unknown branch.
		int t = gfe.getGeofenceTransition();
		if (t == Geofence.GEOFENCE_TRANSITION_DWELL) {
			Utility.debugNotification(context, "dwell user centric radius");
		} else if (t == Geofence.GEOFENCE_TRANSITION_ENTER) {
			Utility.debugNotification(context, "enter user centric radius");
		} else if (t == Geofence.GEOFENCE_TRANSITION_EXIT) {
			// Leaving the user-centred region restarts monitoring so geofences are rebuilt around
			// the new position; failures are logged.
			Utility.debugNotification(context, "exiting user centric radius");
			try {
				SClientManager.getInstance().startMonitoring(context);
			} catch (Exception e) {
				Log.e(TAG, "failed to restart monitoring", e);
			}
		} else {
			Utility.debugNotification(context, "unknown user centric radius");
		}

	}

}
