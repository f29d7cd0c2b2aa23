// Stand-in for Google Maps Android API v2 Polyline: a line kept in the stand-in GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final List<Polyline> mOwner;
	private final List<LatLng> mPoints;

	public Polyline(List<Polyline> owner, PolylineOptions options) {
		mOwner = owner;
		mPoints = options.mPoints;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public void remove() {
		mOwner.remove(this);
	}
}
