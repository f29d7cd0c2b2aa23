// Stand-in for Google Play services LocationServices, with deliverLocation to feed fixes in runs and tests.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	/**
	 * Feeds a fix as if the device were there: it becomes the last location, goes to every
	 * location update PendingIntent, and fires the fences whose circle it enters or leaves.
	 */
	public static void deliverLocation(Context context, Location location) {
		FusedLocationApi.deliver(context, location);
		GeofencingApi.deliver(context, location);
	}

	static void send(Context context, PendingIntent pi, Intent fillIn) {
		try {
			pi.send(context, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {/* the receiver is gone */}
	}
}
