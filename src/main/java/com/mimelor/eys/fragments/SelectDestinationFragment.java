/*
 * Screen where the user picks a starting point for directions to a destination, and the start
 * coordinates are handed back to the hosting activity. initializeView loads the destination by id,
 * checks whether the GPS provider is on, and sets the start field's hint and a highlighted link to
 * the location settings. When the directions button is tapped with GPS on and the start field
 * empty, the position held by the client data manager is used. Otherwise the typed text is
 * geocoded by FindAddressTask, which also requests a walking route to the destination and accepts
 * the address only if that route has points. Both success paths end in finishWithResult, which
 * sets RESULT_OK on the activity and finishes it.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mimelor.eys.R;
import com.mimelor.model.SLocation;
import com.mimelor.utils.GMapV2Direction;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SelectDestinationFragment extends MimelorFragment implements
		View.OnClickListener {

	// extras
	public static final String LOCATION_DESTINATION = "SelectDestination:LocationDestination";
	public static final String DESTINATION_LATITUDE = "SelectDestination:DestinationLatitude";
	public static final String DESTINATION_LONGITUDE = "SelectDestination:DestinationLongitude";

	private Button mGetDirectionsBtn;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	// declare text view for text message
	private TextView mTxtGoLocationSettings;
	private EditText mDestEditText;
	private EditText mStartPointEditText;

	/**
	 * Holds the pending lookup, or null when none is pending. onClick starts a task only while
	 * this is null, and onPostExecute and onDestroy set it back to null.
	 */
	private FindAddressTask mFindAddressTask;

	// SLocation instance
	private SLocation mLocationDest;

	/*GPS Setting*/
	private boolean gps_enabled = false;

	public SelectDestinationFragment() {
		super(R.layout.select_destination);
	}

	@SuppressLint("NewApi")
    @Override
	protected void initializeView() {
		// Title and background are cosmetic, so any exception from them is swallowed and the rest
		// of the view still initialises.
		try{
			setTitle(getResources().getString(R.string.app_name));
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.black));
		}catch(Exception ex)
		{	
		}
		
		// initiate view
		this.mTxtGoLocationSettings = (TextView) getView().findViewById(
				R.id.txtMoveToLocation);
		this.mDestEditText = (EditText) getView().findViewById(
				R.id.destinationEditText);
		this.mStartPointEditText = (EditText) getView().findViewById(
				R.id.startPointEditText);

		this.mGetDirectionsBtn = (Button) getView().findViewById(
				R.id.btnDialogOption1);
		this.mGetDirectionsBtn.setOnClickListener(this);

		// The destination is looked up by the integer id passed under LOCATION_DESTINATION.
		// Without that argument, mLocationDest stays null.
		if (this.getArguments() != null
				&& this.getArguments().containsKey(LOCATION_DESTINATION)) {
			int locationId = this.getArguments()
					.getInt(LOCATION_DESTINATION);
			this.mLocationDest = this.getClientDataManager()
					.getLocationById(this.getActivity(), locationId);

			this.mDestEditText.setText(this.mLocationDest.getName());
		}

		String message = this.getResources().getString(
				R.string.gsp_setting_get_location);
		// This is where the highlighted word starts. The span below ends at index + 8, the length
		// of "Settings", so only that word is coloured.
		int index = message.indexOf("Settings");

		// add clickable text
		this.mTxtGoLocationSettings.setOnClickListener(this);

		LocationManager locationManager =
				 null;
		if (locationManager == null) {
			locationManager = (LocationManager) this
					.getActivity().getSystemService(Context.LOCATION_SERVICE);
		}

		// Only the GPS provider is checked. The result sets the start field's hint and decides how
		// onClick treats an empty start field. If the call throws, gps_enabled keeps its false
		// default.
		try {
			gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			LOG.error(ex.getMessage());
		}

		if (!gps_enabled) {
			this.mStartPointEditText.setHint("Type current address");
		}else{
			this.mStartPointEditText.setHint("Current Location");
		}

		// setup clickable gsp setting
		SpannableString spannableString = new SpannableString(message);
		spannableString.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.vietrf_pink_color)), index, index + 8, 0);
		this.mTxtGoLocationSettings.setText(spannableString);
	}

	/**
	 * These overrides return false or do nothing, so all of this screen's setup happens in
	 * initializeView and its actions in onClick.
	 */
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {

	}

	@Override
	protected void loadView() {

	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {

	}

	@Override
	public void onClick(View v) {
		this.hideKeyboard();
		if (v == this.mGetDirectionsBtn) {
			
			if(gps_enabled)
			{
				if (this.mStartPointEditText.getText().toString().length() == 0) {
					Double lat = this.getClientDataManager().getLatitude();
					Double lng = this.getClientDataManager().getLongitude();
					
					// Null, 0 and -1 in either coordinate all count as no position fix. For
					// example, a stored latitude of 0 with a valid longitude still shows the
					// error.
					if(lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1)
					{
						Utils.showAlertDialog(true, this.getActivity(),"Error", "Unable to locate your position. Make sure gps is enabled.", null);
					}else
					{
						this.finishWithResult(new LatLng(lat, lng));
					}
				} else {
	
					// The null check stops a second tap from starting another lookup while one is
					// pending.
					if (this.mFindAddressTask == null) {
						this.mFindAddressTask = new FindAddressTask();
						this.mFindAddressTask
								.execute(this.mStartPointEditText.getText().toString());
					}
	
				}
			}else
			{
				// Without GPS, a typed address is required, because no stored position is used as
				// a fallback.
				if (this.mStartPointEditText.getText().toString().length() == 0) {
					Utils.showAlertDialog(this.getActivity(), "Please provide a valid address.", null);
				} else {
					if (this.mFindAddressTask == null) {
						this.mFindAddressTask = new FindAddressTask();
						this.mFindAddressTask
								.execute(this.mStartPointEditText.getText().toString());
					}
				}
			}

		} else if (v == this.mTxtGoLocationSettings) {
			Intent callGPSSettingIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(callGPSSettingIntent);
		}
	}

	/**
	 * Writes the latitude and longitude of result into the activity's own launch intent, then
	 * returns that intent as the RESULT_OK data before finishing the activity.
	 */
	private void finishWithResult(LatLng result) {
		Intent i = this.getActivity().getIntent();

		// Add extras to the intent
		i.putExtra(DESTINATION_LATITUDE, result.latitude);
		i.putExtra(DESTINATION_LONGITUDE, result.longitude);

		// Set activity result
		this.getActivity().setResult(Activity.RESULT_OK, i);
		// Finish
		this.getActivity().finish();
	}

	/**
	 * Async task to find out a location based on input adress
	 * 
	 */
	public class FindAddressTask extends AsyncTask<String, Void, LatLng> {

		/**
		 * Set when the geocoder throws IOException or no route document comes back. onPostExecute
		 * uses it to tell a lookup failure apart from an address that simply did not resolve.
		 */
		private boolean mLookupFailed = false;

		@Override
		protected void onPreExecute() {
			showLoadingView();
			super.onPreExecute();
		}

		@Override
		protected LatLng doInBackground(String... params) {
			LatLng latlng = null;

			if (!this.isCancelled()) {
				String address = params[0];

				if (address != null) {
					try {
						Geocoder coder = new Geocoder(
								SelectDestinationFragment.this.getActivity(),
								Locale.getDefault());
						// Asks for at most two matches and uses only the first. An empty list
						// leaves latlng null.
						List<Address> addresses = coder.getFromLocationName(
								address, 2);

						if (addresses.size() > 0) {
							
							// The destination coordinates come from the SLocation loaded in
							// initializeView.
							LatLng endpoint = new LatLng(SelectDestinationFragment.this.mLocationDest
									.getCoordinates().getLatitude(),SelectDestinationFragment.this.mLocationDest
									.getCoordinates().getLongitude());

							latlng = new LatLng(addresses.get(0)
									.getLatitude(), addresses.get(0)
									.getLongitude());
							
							GMapV2Direction md = new GMapV2Direction();
							
							// The walking route is fetched only to check that the start point
							// leads somewhere. Its points are not kept, and an empty point list
							// turns the result back to null.
							Document mDoc = md.getDocument(latlng, endpoint, "walking");
							if (mDoc == null)
								mLookupFailed = true;
							ArrayList<LatLng> directionPoint = md.getDirection(mDoc);
							
							if(directionPoint.size() == 0)
							{
								latlng = null;
							}

						}

					} catch (IOException e) {
						e.printStackTrace();
						mLookupFailed = true;
					}
				}
			}

			return latlng;
		}

		@Override
		protected void onPostExecute(LatLng result) {

			hideLoadingView();
			// Cleared before the cancel check, so the next tap can start a new lookup.
			SelectDestinationFragment.this.mFindAddressTask = null;
			// A cancelled task shows no dialog and does not finish the activity.
			if (!this.isCancelled()) {

				// A null result with mLookupFailed set is reported as a network problem. A null
				// result without it is reported as an invalid address.
				if (result == null && mLookupFailed) {
					Utils.showAlertDialog(true,
							SelectDestinationFragment.this.getActivity(),
							"Error", "Unable to look up the address. Please check your network connection and try again.", null);
				} else if (result == null) {
					Utils.showAlertDialog(true,
							SelectDestinationFragment.this.getActivity(),
							"Error", "Please enter a valid address.", null);
				} else {
					finishWithResult(result);
				}
				super.onPostExecute(result);
			}
		}

	}

	@Override
	public void onDestroy() {
		// cancel(true) allows the background thread to be interrupted. AsyncTask then skips
		// onPostExecute, so the field is cleared here instead.
		if (this.mFindAddressTask != null) {
			this.mFindAddressTask.cancel(true);
			this.mFindAddressTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracking errors are swallowed so they cannot stop the screen from starting.
		try {
			TrackingUtils.trackViewName(getActivity(),
					"Get Directions Screen");
		} catch (Exception ex) {
		}
	}
}
