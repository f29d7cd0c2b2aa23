// Stand-in for Google Play services LocationRequest (the stand-in fused provider ignores its settings).
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
