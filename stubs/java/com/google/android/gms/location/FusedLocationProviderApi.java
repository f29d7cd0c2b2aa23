// Stand-in for Google Play services FusedLocationProviderApi: fixes come from Android's LocationManager or LocationServices.deliverLocation.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {

	private final List<PendingIntent> mUpdates = new ArrayList<PendingIntent>();
	private Location mDelivered;

	FusedLocationProviderApi() {
	}

	/** Sends the last known fix at once, in the extra the platform LocationManager uses. */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
		if (!mUpdates.contains(callbackIntent))
			mUpdates.add(callbackIntent);
		Location l = getLastLocation(client);
		if (l != null)
			send(client.getContext(), callbackIntent, l);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
		mUpdates.remove(callbackIntent);
	}

	/** The fix last delivered, else the newest one LocationManager knows, else null. */
	public synchronized Location getLastLocation(GoogleApiClient client) {
		if (mDelivered != null)
			return mDelivered;
		Location best = null;
		LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {/* no permission for this provider */}
		}
		return best;
	}

	synchronized void deliver(Context context, Location location) {
		mDelivered = location;
		for (PendingIntent pi : mUpdates)
			send(context, pi, location);
	}

	private static void send(Context context, PendingIntent pi, Location location) {
		LocationServices.send(context, pi, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
	}
}
