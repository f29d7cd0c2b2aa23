/*
 * Shows one outlet on a map, taken from an "OUTLET_ID" argument, and offers a route to it from a
 * start point the user picks. initialize loads the outlet, its campaigns and its location from the
 * client data manager. It then drops a marker titled with the campaign count, centres the camera
 * at zoom 15, and adds a second marker for the stored current position when one is known. Tapping
 * the outlet's info window opens the offers list if there are campaigns. The "Get Direction" item
 * starts a destination picker, and its result plus the coordinates of mLocation, set in
 * initialize, go to tryRouting.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutletMapFragment extends MimelorMapFragment {
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private SOutlet mOutlet;
	private SLocation mLocation;
	/**
	 * Maps outlet markers back to their outlet; the current-location marker is never added, so its
	 * info window clicks find nothing here and do nothing.
	 */
	private HashMap<Marker, SOutlet> mHashMarkerOutlet;

	@Override
	void initialize() {
		mHashMarkerOutlet = new HashMap<Marker, SOutlet>();
		
		if (getArguments() != null && getArguments().containsKey("OUTLET_ID")) {
			Integer outletId = getArguments().getInt("OUTLET_ID");
			mOutlet = getClientDataManager().getOutletById(getActivity(), outletId);
		}

		// With no argument or no matching outlet, the activity is closed and no map setup runs.
		if (mOutlet == null) {
			getActivity().finish();
			return;
		}

		ArrayList<SCampaign> campaigns = getClientDataManager().getCampaignsBy(getActivity(), mOutlet.getId(), null, null, null);
		final int campaignsCount = campaigns.size();

		mLocation = getClientDataManager().getLocationById(getActivity(), mOutlet.getLocationId());

		// create the map
		mMapView = getMap();
		// When getMap returns null, no click listener and no markers are added.
		if (mMapView != null)
		{
			mMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker marker) {
					
					SOutlet outlet = mHashMarkerOutlet.get(marker);
					if (outlet!=null){
						// Campaigns are fetched again at tap time instead of reusing the count
						// from initialize, so the check uses the data as it is when the window is
						// tapped.
						ArrayList<SCampaign> campaigns = getClientDataManager().getCampaignsBy(getActivity(), mOutlet.getId(), null, null, null);
						int campaignsCount = campaigns.size();
						if (campaignsCount > 0)
						{
							Bundle b = new Bundle(1);
							b.putInt("OUTLET_ID", mOutlet.getId());
							MimelorFragmentActivity.fireFragmentIntent(getActivity(), OffersListingFragment.class, b);
						}
					}
					
				}
			});
			
			LatLng dest = null;
			// Any exception while reading the coordinates, such as a null mLocation, is logged and
			// leaves dest null, which skips markers and the camera move.
			try {
				dest = new LatLng(mLocation.getCoordinates().getLatitude(), mLocation.getCoordinates().getLongitude());
			} catch (Exception e) {
				Utils.printException(e,LOG);
			}

			if (dest != null) {
				
				String title;
				// Only counts above one get the plural: 0 gives "(0 Offer)", 1 gives "(1 Offer)",
				// 3 gives "(3 Offers)".
				if (campaignsCount>1)
				{
					title = mOutlet.getName() + " (" + campaignsCount + " Offers)"; 
				}else{
					title = mOutlet.getName() + " (" + campaignsCount + " Offer)";
				}
				Marker marker = mMapView.addMarker(new MarkerOptions().position(dest).
						title(title).
						icon(BitmapDescriptorFactory
								.fromResource(R.drawable.n_logo_map)).snippet(Utils.getAddressAsString(getActivity(), getClientDataManager(), mOutlet.getAddress())));
				
				mHashMarkerOutlet.put(marker, mOutlet);
				
				// Opens the info window at once, so the title and address snippet show without a
				// tap.
				marker.showInfoWindow();

				int zoom = 15;
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngZoom(dest, zoom);
				mMapView.moveCamera(cameraUpdate);

				// check we have a current location
				// if we have, add it to the map
				Double lat = getClientDataManager().getLatitude();
				Double lng = getClientDataManager().getLongitude();

				// null, 0 and -1 in either coordinate all count as "no known position", so no blue
				// marker is added in those cases.
				if (lat != null && lng != null && lat != 0 && lng != 0
						&& lat != -1 && lng != -1) {

					LatLng yourCurrentLocation = new LatLng(lat, lng);
					mMapView.addMarker(new MarkerOptions().position(
							yourCurrentLocation).title("Your are here").icon(
							BitmapDescriptorFactory
									.fromResource(R.drawable.map_blue_marker)));
				}
			}
		}
	}

	/**
	 * Menu item id, matched again in onOptionsItemSelected.
	 */
	static int GET_DIRECTION_MENU_ITEM_TAG = 8987;
	/**
	 * Request code for the destination picker, matched in onActivityResult.
	 */
	static int SELECTE_LOCATION_REQUEST_CODE = 1893;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, GET_DIRECTION_MENU_ITEM_TAG, 0, "Get Direction")
				.setIcon(R.drawable.location_directions)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == GET_DIRECTION_MENU_ITEM_TAG) {
			Bundle b = new Bundle();
			b.putString("endpoint", mOutlet.getName());
			MimelorFragmentActivity.fireFragmentIntentForResult(this,
					SelectDestinationFragment.class, b,
					SELECTE_LOCATION_REQUEST_CODE);
		}

		// The super call also runs for the direction item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECTE_LOCATION_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				LatLng dest = null;
				LatLng start = null;
				try {
					dest = new LatLng(mLocation.getCoordinates().getLatitude(),
							mLocation.getCoordinates().getLongitude());
					// Missing extras default to 0, so a result without "latitude" or "longitude"
					// routes from 0 on that axis.
					start = new LatLng(data.getDoubleExtra("latitude", 0),
							data.getDoubleExtra("longitude", 0));

				} catch (Exception e) {
					Utils.printException(e,LOG);
				}
				if (dest != null && start != null) {
					// The destination is passed first and the chosen start point second.
					tryRouting(dest, start);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
