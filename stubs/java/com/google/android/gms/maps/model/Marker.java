// Stand-in for Google Maps Android API v2 Marker: one marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap mMap;
	private final MarkerOptions mOptions;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mOptions = options;
	}

	public LatLng getPosition() {
		return mOptions.mPosition;
	}

	public String getTitle() {
		return mOptions.mTitle;
	}

	public String getSnippet() {
		return mOptions.mSnippet;
	}

	public void showInfoWindow() {
		mMap.clickMarker(this);
	}
}
