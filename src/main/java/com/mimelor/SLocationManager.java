package com.mimelor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mimelor.internal.Utility;
import com.mimelor.receiver.AlarmReceiver;
import com.mimelor.receiver.SLocationReceiver;

class SLocationManager implements GoogleApiClient.OnConnectionFailedListener,
	GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = "SLocationManager";
	public static final String LOCATION_ID_KEY = "SLocationManager.LOCATION_ID_KEY";
    private static final Integer MAX_NUMBER_OF_LOCATION_GEOFENCES_DEFAULT_VALUE = 1;


    /*****
    Define an object that holds accuracy and frequency parameters
    *****/
    private LocationRequest mLocationRequest;
    // Stores the current instantiation of the location client
    private GoogleApiClient mGoogleApiClient;
	private PendingIntent mPendingIntentLocationReceiver;
    private Context mContext;

	private Integer _maxNoOfGeofences;


	public SLocationManager() {
		super();
	}

	/**
	 * Reads the "max_no_of_geofences" string resource once and caches it, so later contexts are
	 * ignored. Integer.decode also accepts hex or octal, so "0x10" gives 16. A missing resource or
	 * a parse failure falls back to the default of 1.
	 */
	public Integer getMaxNoOfGeofences(Context context) {
		if (_maxNoOfGeofences == null) {
			try {
				String maxNoOfGeofencesStringRes = Utility.getStringResourceByName(context, "max_no_of_geofences");
				_maxNoOfGeofences = Integer.decode(maxNoOfGeofencesStringRes);
			} catch (Exception e) {/* do nothing */}

			if (_maxNoOfGeofences == null)
				_maxNoOfGeofences = MAX_NUMBER_OF_LOCATION_GEOFENCES_DEFAULT_VALUE;
		}
		return _maxNoOfGeofences;
	}

    /**
     * Intervals are in milliseconds: 20 * 1000 = 20000 ms is 20 seconds, and no update comes
     * faster than 6 seconds.
     */
    private void initLocationRequest() {
        if (mLocationRequest == null) {
			mLocationRequest = LocationRequest.create();
            /*
			 * Set the update interval
			 */
			mLocationRequest.setInterval(20 * 1000);
			// Use high accuracy
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Set the fastest update interval to six seconds
			mLocationRequest.setFastestInterval(6 * 1000);
		}
    }

    public void startMonitoring(Context context) {
        // Kept because onConnected receives no context.
        mContext = context;

        try {
            // Debug-only extras. Any exception here is swallowed so that monitoring still starts.
            if (SClientManager.getInstance().isDebuggingMode(context)) {
                Toast.makeText(context, "DEBUGGING MODE SM", Toast.LENGTH_LONG).show();
                AlarmReceiver.scheduleRepeatingAlaramForLocationServiceRestart(context);
            }
        } catch (Exception e) {/* do nothing */}

        // Check that Google Play services is available
        if (servicesConnected(context)) {
            initLocationRequest();

            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
            if (mPendingIntentLocationReceiver == null)
                mPendingIntentLocationReceiver = getPandingIntentLocationReceiver(context);

            Utility.debugNotification(context, "start monit connecting");
            // An already connected client will not call onConnected again, so it is called here to
            // register the updates. A connect already in progress is left to finish and call
            // onConnected itself.
            if (mGoogleApiClient.isConnected()) {
                onConnected(null);
            } else if (!mGoogleApiClient.isConnecting()) {
                // Connect the client.
                mGoogleApiClient.connect();
            }
        }
    }

    public void stopMonitering(Context context) {
        // The request only exists once startMonitoring has found Play services, so there is
        // nothing to remove otherwise.
        if (mLocationRequest != null) {
            try {
                // Remove location updates for a pending intent
                if (mGoogleApiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, getPandingIntentLocationReceiver(context));
                else
                    // Disconnecting cancels a connect in progress, so onConnected will not
                    // register updates later. startMonitoring connects again.
                    mGoogleApiClient.disconnect();
            } catch (Exception e) {
                Log.d(TAG, "removeLocationUpdates exception");
            }
        }
    }

	/**
	 * Returns null when there is no last location or the call throws.
	 */
	public Double getLatitude() {
        Double result = null;
        try {
            result = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLatitude();
        } catch (Exception e) { /* do nothing */}
        return result;
    }

	public Double getLongitude() {
        Double result = null;
        try {
            result = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient).getLongitude();
        } catch (Exception e) { /* do nothing */ }
        return result;
    }

    private PendingIntent getPandingIntentLocationReceiver(Context context) {
        Intent locationReceiverIntent = new Intent (context, SLocationReceiver.class) ;
        // The explicit intent and request code 0 give the same PendingIntent identity on every
        // call. This lets stopMonitering build a fresh one and still match the one registered in
        // onConnected. FLAG_UPDATE_CURRENT reuses the existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT) ;
        return pendingIntent;


    }

    /**
	 * Verify that Google Play services is available before making a request.
	 *
	 * @return true if Google Play services is available, otherwise false
	 */
	private boolean servicesConnected(Context context) {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d(TAG, "Google Play Services Available");
			// Continue
			return true;
			// Google Play services was not available for some reason
		}
		return false;
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Updates are delivered only through this pending intent, so without it nothing is
        // requested.
        if(mPendingIntentLocationReceiver == null) {
            Log.d(TAG, "mPendingIntentLocationReceiver = null");
        } else {
            Utility.debugNotification(mContext, "sm connected");
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mPendingIntentLocationReceiver);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }
}
