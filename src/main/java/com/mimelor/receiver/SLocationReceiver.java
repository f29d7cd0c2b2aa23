/*
 * Handles a location broadcast by rebuilding geofences around the device. onReceive drops a fix
 * whose accuracy radius is above 150 m, holds the broadcast open with goAsync and connects a Play
 * Services client, and onConnected does the work. onConnected falls back to the last known fix and
 * stops current monitoring. It adds one user-centred fence when the stored locations reach the
 * configured maximum, then fences up to that many stored locations, each batch sent to its own
 * transition receiver. It then removes location updates tied to this receiver, disconnects and
 * finishes the broadcast, with the fields carrying context, fix and pending result from onReceive
 * into these callbacks.
 */
package com.mimelor.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.mimelor.SClientManager;
import com.mimelor.internal.Utility;
import com.mimelor.model.SGeoLocation;
import com.mimelor.model.SLocation;

import java.util.ArrayList;
import java.util.List;

public class SLocationReceiver extends BroadcastReceiver

													implements

													GoogleApiClient.OnConnectionFailedListener,
													GoogleApiClient.ConnectionCallbacks,
													ResultCallback<Status>

{

	private static final String TAG = "SLocationReceiver";

	/**
	 * Fallback radius of 700 m (100 × 7) for the user-centred fence, used when the nearest stored
	 * location has no positive region radius.
	 */
	public static final Float USER_GEOFENCE_RADIUS = Float
			.valueOf(100 * 7f);

	/**
	 * Accuracy is a radius in meters, so a larger value means a worse fix; fixes above 150 are
	 * dropped both in onReceive and for the last known fix in onConnected.
	 */
	public static final Float MIN_REQUIRED_LOCATION_ACCURACY =Float
			.valueOf(150f);

	/**
	 * Passed to setNotificationResponsiveness in SGeofence.toGeofence; 0 ms asks the service to
	 * deliver transitions without added delay.
	 */
	final int GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC = 0;

	/**
	 * Request code of the PendingIntent for stored-location fences; 12345 below serves the
	 * user-centred fence, and its string form is also that fence's request id.
	 */
	static final Integer LOCATION_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE = 1000;
	static final Integer USER_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE = 12345;

	private GoogleApiClient mGoogleApiClient;
	private Context mContext;
	private Location mLoction;
	/**
	 * Set by goAsync; finishBroadcast finishes it once and nulls it, so a second call from another
	 * path does nothing.
	 */
	private BroadcastReceiver.PendingResult mPendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d(TAG, "onReceive");
			Utility.debugNotification(context, "loc received");

			mContext = context;

			// A missing fix is not rejected here; onConnected then asks for the last known
			// location instead.
			mLoction = (Location) intent.getExtras().get("location");

			if (mLoction != null) {
				// Returning before goAsync lets the broadcast end normally, without connecting the
				// client.
				if (mLoction.getAccuracy() > MIN_REQUIRED_LOCATION_ACCURACY) {
					Log.d(TAG,
							"accuracy is grater then 150 meters so ignoring this location update");
					return;
				}
			}
			// Keeps the broadcast alive until onConnected has run, so the process is not dropped
			// while the client connects.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mPendingResult = goAsync();
			}
			requestConnection(mContext);
		} catch (Exception e) {
			e.printStackTrace();
			Utility.debugNotification(mContext, "exception locationreceiver onreceive");
			// On an exception no callback will release the held broadcast, so it is finished here.
			finishBroadcast();
		}
	}

	private void finishBroadcast() {
		if (mPendingResult != null) {
			mPendingResult.finish();
			mPendingResult = null;
		}
	}

	private void requestConnection(Context c) {
		GoogleApiClient gac = getGoogleApiClient(c);

		// An already connected client runs the work at once; a client that is still connecting is
		// left alone, since its pending onConnected will run it.
		if (gac.isConnected()) {
			onConnected(null);
		} else if (!gac.isConnecting()) {
			gac.connect();
		}
	}

	/**
	 * Built once per receiver instance, with this object as both connection listeners, so each
	 * connect attempt ends in onConnected or onConnectionFailed.
	 */
	private GoogleApiClient getGoogleApiClient(Context c) {
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(c)

			.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)

					.addApi(LocationServices.API)

					.build();
		}

		return mGoogleApiClient;
	}

	/**
	 * Intent for this receiver with request code 0; onConnected passes it to
	 * removeLocationUpdates, which removes updates registered with an equal PendingIntent.
	 */
	private PendingIntent getPandingIntentLocationReceiver(Context c) {
		Intent i = new Intent(c, SLocationReceiver.class);

		PendingIntent pi = PendingIntent.getBroadcast(c, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return pi;
	}

	/**
	 * Fences around stored locations report to SLocationGeofenceTransitionReceiver.
	 */
	private PendingIntent getPandingIntentGeofenceTranisitionReceiver(Context c) {
		Intent i = new Intent(c, SLocationGeofenceTransitionReceiver.class);

		PendingIntent pi = PendingIntent.getBroadcast(c,
				LOCATION_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return pi;
	}

	/**
	 * The user-centred fence reports to SUserGeofenceTransitionReceiver, which restarts monitoring
	 * when the device exits the fence.
	 */
	private PendingIntent getPandingIntentUserGeofenceTranisitionReceiver(
			Context c) {
		Intent i = new Intent(c, SUserGeofenceTransitionReceiver.class);

		PendingIntent pi = PendingIntent.getBroadcast(c,
				USER_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return pi;
	}

	/**
	 * Converts the first min(locs.size(), maximum) locations into fences keyed by location id; for
	 * example, a maximum of 20 with 25 locations gives 20 fences. A location that throws while
	 * converting is skipped. Returns true whenever client, list and context are non-null, even if
	 * the add request throws.
	 */
	private boolean addGeofencesAround(ArrayList<SLocation> locs) {
		boolean rv = false;

		if (mGoogleApiClient != null && locs != null && mContext!=null) {
			ArrayList<Geofence> gfList = new ArrayList<Geofence>(locs.size());

			// The maximum is read again from SClientManager on every iteration.
			for (int i = 0; i < locs.size() && i<SClientManager.getInstance().getMaxNoOfGeofences(mContext); i++) {
				SLocation loc = locs.get(i);
				try {
				Log.d(TAG, ""+(i+1)+" geofence: "+loc.getName());
				Utility.debugNotification(mContext, ""+(i+1)+" geofence: "+loc.getName());
				

				SGeoLocation gloc = loc.getCoordinates();

				SGeofence gf = new SGeofence(gloc, Integer.toString(loc.getId()));

				gfList.add(gf.toGeofence());
				}catch(Exception e){
					e.printStackTrace();
					Utility.debugNotification(mContext, "exception addgeofencearound location");
				}
			}

			try {
				// The outcome of the add arrives later in onResult.
				com.google.android.gms.common.api.PendingResult<Status> pr = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, createGeofenceRequest(gfList), getPandingIntentGeofenceTranisitionReceiver(mContext));
				pr.setResultCallback(this);
				
				Utility.debugNotification(mContext, "adding geofences, count = "+gfList.size());
			} catch (Exception e) {
				e.printStackTrace();
				Utility.debugNotification(mContext, "exception addgeofencearound location");
			}

			rv = true;
		}

		return rv;
	}

	/**
	 * A null or -1 latitude, longitude or radius means no fence is added, and the method returns
	 * false. Otherwise it returns true, even when building or adding the fence throws.
	 */
	private boolean addGeofenceAround(Double lat, Double lon, Float radius) {
		try {
			if (lat != null && lon != null) {
				Log.d(
						TAG,
						"adding geo fence around user location lat = "
								+ lat.toString() + " long = " + lon.toString());
			}
			if (mGoogleApiClient != null && mContext != null && lat != null
					&& lon != null && lat.doubleValue() != -1
					&& lon.doubleValue() != -1 && radius != null && radius.floatValue() != -1) {
				// Expiration -1 equals Geofence.NEVER_EXPIRE, and only ENTER and EXIT are
				// requested for the user-centred fence.
				SGeofence gf = new SGeofence(Integer
						.toString(USER_GEOFENCE_TRANSITION_RECEIVER_REQUEST_CODE),
						lat.doubleValue(), lon.doubleValue(), radius.floatValue(), -1,
						Geofence.GEOFENCE_TRANSITION_ENTER
								| Geofence.GEOFENCE_TRANSITION_EXIT);

				com.google.android.gms.common.api.PendingResult<Status> pr = LocationServices.GeofencingApi
						.addGeofences(mGoogleApiClient, createGeofenceRequest(gf
								.toGeofence()),
								getPandingIntentUserGeofenceTranisitionReceiver(mContext));
				pr.setResultCallback(this);

				Utility.debugNotification(mContext, "geofence added arnd current loc");
				Utility.debugNotification(mContext, lat+","+lon+" : r = "+radius);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utility.debugNotification(mContext, "exception addGeoFenceAround lat/long");
		}

		return true;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failed connection registers nothing but still releases the held broadcast.
		finishBroadcast();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected");
		
		
		// No fix came with the broadcast, so the fused provider's last known fix is used instead;
		// that fix has not been accuracy-checked yet, which is why the check below repeats it.
		if (mLoction == null) {
			mLoction = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
		}

		// without a usable location there is nothing to register
		if (mLoction == null) {
			finishBroadcast();
			return;
		}else if(mLoction.getAccuracy() > MIN_REQUIRED_LOCATION_ACCURACY){
			finishBroadcast();
			return;
		}
		// stop any monitoring already in progress before new geofences are added
		SClientManager.getInstance().stopMonitering(mContext);

		try {
			ArrayList<SLocation> locs = SClientManager.getInstance().getAllLocations(mContext);
			
			// A user-centred fence is added only when the stored locations are at or above the
			// maximum; leaving it makes SUserGeofenceTransitionReceiver restart monitoring. With
			// fewer locations only stored-location fences are added. A null list takes the else
			// branch, where addGeofencesAround returns false.
			if(locs !=null && locs.size()>=SClientManager.getInstance().getMaxNoOfGeofences(mContext)){
				// Reorders the list in place; its first element serves as the nearest location
				// only when this returns true, otherwise SClientManager is asked for the nearest.
				boolean interested = Utility.sortLocationsByDistance(mContext, locs);
				
				SLocation nearestLoc = null;
				if(interested && locs.size()>0){
					nearestLoc = locs.get(0);
				}
				else{
					nearestLoc = getNearestLocation();
				}
				
				// The user fence radius follows the nearest location's region radius when it is
				// positive, so 300 gives a 300 m fence; otherwise it is 700 m.
				if(nearestLoc!=null && nearestLoc.getCoordinates()!=null && nearestLoc.getCoordinates().getRegionRadius()!=null && nearestLoc.getCoordinates().getRegionRadius().floatValue()>0){
					addGeofenceAround(
							Double.valueOf(mLoction.getLatitude()),
							Double.valueOf(mLoction.getLongitude()),
							nearestLoc.getCoordinates().getRegionRadius());
				}else{
					addGeofenceAround(
							Double.valueOf(mLoction.getLatitude()),
							Double.valueOf(mLoction.getLongitude()),
							Float.valueOf(USER_GEOFENCE_RADIUS));
				}
	
				
				addGeofencesAround(locs);
				
				
			}else{
				addGeofencesAround(locs);
			}
			
			
			
			
			// Runs only if nothing above threw; after an exception the client stays connected,
			// though the broadcast is still finished below.
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient,
					getPandingIntentLocationReceiver(mContext));
			mGoogleApiClient.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.debugNotification(mContext, "exception onConnected");
		}
		// Reached on every path that passed the accuracy checks, ending the goAsync hold.
		finishBroadcast();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onResult(Status status) {
		// Shared by both add calls, so the log does not say which batch succeeded or failed.
		if (status.isSuccess()) {
			Log.d(TAG, "addGeofence success");
		} else {
			Log.d(TAG, "addGeofence failed");
		}
	}

	/**
	 * An initial trigger of ENTER, DWELL and EXIT lets a device that is already inside a new fence
	 * get a transition without first moving.
	 */
	static GeofencingRequest createGeofenceRequest(List<Geofence> geofence) {
		GeofencingRequest rv = new GeofencingRequest.Builder().addGeofences(
				geofence).setInitialTrigger(
				Geofence.GEOFENCE_TRANSITION_ENTER
						| Geofence.GEOFENCE_TRANSITION_DWELL
						| Geofence.GEOFENCE_TRANSITION_EXIT).build();
		return rv;
	}

	/**
	 * Wraps one fence in a one-element list; a null fence gives a null request.
	 */
	static GeofencingRequest createGeofenceRequest(Geofence geofence) {
		GeofencingRequest rv = null;

		if (geofence != null) {
			ArrayList<Geofence> gfList = new ArrayList<Geofence>(1);
			gfList.add(geofence);

			rv = createGeofenceRequest(gfList);
		}

		return rv;
	}
	
	/**
	 * Delegates to SClientManager and logs the result; a null result is passed through.
	 */
	private SLocation getNearestLocation(){
		SLocation nearestLoc = SClientManager.getInstance().getNearestLocation(mContext);
		
		if(nearestLoc!=null){
			Log.d(TAG, "nearestlocation "+nearestLoc.toString());
		}else{
			nearestLoc = null;
		}
		
		return nearestLoc;
	}

	/**
	 * Inner (non-static) because toGeofence reads the enclosing receiver's responsiveness field,
	 * so instances are created from a receiver.
	 */
	public class SGeofence {

		// Instance variables
		private final String mId;
		private final double mLatitude;
		private final double mLongitude;
		private final float mRadius;
		private final long mExpirationDuration;
		private final int mTransitionType;
		private final int mLoiteringDelay;

		/**
		 * @param geofenceId
		 *            The Geofence's request ID
		 * @param latitude
		 *            Latitude of the Geofence's center. The value is not
		 *            checked for validity.
		 * @param longitude
		 *            Longitude of the Geofence's center. The value is not
		 *            checked for validity.
		 * @param radius
		 *            Radius of the geofence circle. The value is not checked
		 *            for validity
		 * @param expiration
		 *            Geofence expiration duration
		 * @param transition
		 *            Type of Geofence transition. The value is not checked for
		 *            validity.
		 */
		public SGeofence(String geofenceId, double latitude, double longitude,
				float radius, long expiration, int transition) {
			// Set the instance fields from the constructor
			this.mId = geofenceId;
			this.mLatitude = latitude;
			this.mLongitude = longitude;
			this.mRadius = radius;
			this.mExpirationDuration = expiration;
			this.mTransitionType = transition;

			// No loitering delay; the one caller in this receiver passes only ENTER and EXIT.
			this.mLoiteringDelay = 0;
		}

		public SGeofence(SGeoLocation loc, String geofenceId) {

			// Set the instance fields from the constructor
			this.mId = geofenceId;
			this.mLatitude = loc.getLatitude();
			this.mLongitude = loc.getLongitude();
			// The radius comes from getLocationRadius, whereas the user-centred fence uses the
			// nearest location's getRegionRadius.
			this.mRadius = loc.getLocationRadius();
			this.mExpirationDuration = -1;// never expire
			// DWELL is included, so the loitering delay set below takes effect.
			this.mTransitionType = Geofence.GEOFENCE_TRANSITION_ENTER
					| Geofence.GEOFENCE_TRANSITION_DWELL
					| Geofence.GEOFENCE_TRANSITION_EXIT;

			// dwell is reported after one hour inside the region
			this.mLoiteringDelay = 1000 * (60 * 60);
		}

		/**
		 * @return the geofence ID
		 */
		public String getId() {
			return mId;
		}

		/**
		 * @return the latitude
		 */
		public double getLatitude() {
			return mLatitude;
		}

		/**
		 * @return the longitude
		 */
		public double getLongitude() {
			return mLongitude;
		}

		/**
		 * @return the radius in meters
		 */
		public float getRadius() {
			return mRadius;
		}

		/**
		 * @return the expiration duration in milliseconds
		 */
		public long getExpirationDuration() {
			return mExpirationDuration;
		}

		/**
		 * @return the transition type
		 */
		public int getTransitionType() {
			return mTransitionType;
		}

		/**
		 * Creates a Location Services Geofence object from this SGeofence.
		 * 
		 * @return A Geofence object
		 */
		public Geofence toGeofence() {
			// Build a new Geofence object
			return new Geofence.Builder()
					.setRequestId(getId())
					.setTransitionTypes(mTransitionType)
					.setCircularRegion(getLatitude(), getLongitude(),
							getRadius()).setLoiteringDelay(mLoiteringDelay)
					.setNotificationResponsiveness(
							GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC)

					.setExpirationDuration(mExpirationDuration).build();
		}
	}
}
