// Stand-in for Google Maps Android API v2 GoogleMap: keeps markers, polylines and camera, draws no map,
// and shows the info window of a clicked marker at the top of the map view.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final FrameLayout mFrame;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraUpdate mCamera;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private View mInfoWindow;

	GoogleMap(FrameLayout frame) {
		mFrame = frame;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, options);
		mMarkers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(mPolylines, options);
		mPolylines.add(p);
		return p;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public CameraUpdate getCamera() {
		return mCamera;
	}

	/** As a tap on the marker: shows its info window (from the adapter, else title and snippet); tapping that window clicks it. */
	public void clickMarker(final Marker marker) {
		View v = null;
		if (mInfoWindowAdapter != null) {
			v = mInfoWindowAdapter.getInfoWindow(marker);
			if (v == null)
				v = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (v == null) {
			TextView t = new TextView(mFrame.getContext());
			t.setBackgroundColor(0xFFFFFFFF);
			t.setTextColor(0xFF000000);
			t.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			v = t;
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickInfoWindow(marker);
			}
		});
		mFrame.removeView(mInfoWindow);
		mInfoWindow = v;
		mFrame.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/** As a tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (mInfoWindowClickListener != null)
			mInfoWindowClickListener.onInfoWindowClick(marker);
	}
}
