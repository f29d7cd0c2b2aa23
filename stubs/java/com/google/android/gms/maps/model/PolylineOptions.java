// Stand-in for Google Maps Android API v2 PolylineOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> mPoints = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}
}
