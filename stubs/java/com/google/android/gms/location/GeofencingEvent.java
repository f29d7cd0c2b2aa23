// Stand-in for Google Play services GeofencingEvent: read from the extras the stand-in GeofencingApi writes when a fence is crossed.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class GeofencingEvent {

	private static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.TRANSITION";
	private static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.GeofencingEvent.REQUEST_ID";

	private final int mTransition;
	private final List<Geofence> mGeofences;

	private GeofencingEvent(int transition, List<Geofence> geofences) {
		mTransition = transition;
		mGeofences = geofences;
	}

	/** Null when the intent carries no geofence transition. */
	public static GeofencingEvent fromIntent(Intent intent) {
		if (!intent.hasExtra(EXTRA_TRANSITION))
			return null;
		Geofence g = new Geofence.Builder().setRequestId(intent.getStringExtra(EXTRA_REQUEST_ID)).build();
		return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), Collections.singletonList(g));
	}

	static Intent toIntent(int transition, Geofence g) {
		return new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_REQUEST_ID, g.getRequestId());
	}

	public int getGeofenceTransition() {
		return mTransition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return mGeofences;
	}
}
