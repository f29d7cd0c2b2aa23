// Stand-in for Google Play services GeofencingApi: keeps the fences and fires their PendingIntent when a delivered fix enters or leaves one.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingApi {

	private final Map<String, Geofence> mFences = new LinkedHashMap<String, Geofence>();

	GeofencingApi() {
	}

	/** A fence replaces an added one with the same request id; the initial trigger is checked against the last known fix. */
	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		Location l = LocationServices.FusedLocationApi.getLastLocation(client);
		for (Geofence g : request.mGeofences) {
			g.mIntent = pendingIntent;
			mFences.put(g.getRequestId(), g);
			if (l != null) {
				g.mInside = g.contains(l);
				fire(client.getContext(), g, request.mInitialTrigger);
			}
		}
		return new PendingResult<Status>(new Status(0));
	}

	synchronized void deliver(Context context, Location location) {
		for (Geofence g : mFences.values()) {
			if (g.contains(location) != g.mInside) {
				g.mInside = !g.mInside;
				fire(context, g, g.mTransitionTypes);
			}
		}
	}

	private static void fire(Context context, Geofence g, int wanted) {
		int t = g.mInside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
		if ((t & wanted & g.mTransitionTypes) != 0)
			LocationServices.send(context, g.mIntent, GeofencingEvent.toIntent(t, g));
	}
}
