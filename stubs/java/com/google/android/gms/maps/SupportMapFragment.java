// Stand-in for Google Maps Android API v2 SupportMapFragment: a support-v4 Fragment whose view is a plain
// coloured frame holding the stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setBackgroundColor(0xFFCFE3C4);
		mMap = new GoogleMap(frame);
		return frame;
	}

	/** The map while the view exists, else null. */
	public GoogleMap getMap() {
		return getView() == null ? null : mMap;
	}
}
