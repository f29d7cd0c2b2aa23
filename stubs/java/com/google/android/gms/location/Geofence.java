// Stand-in for Google Play services Geofence: a circle with its request id, transition types and, once added, its PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

/**
 * Circular fence; the builder drops the loitering delay, responsiveness and expiration, so fences
 * never expire and never report dwell.
 */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;

	private String mRequestId;
	int mTransitionTypes;
	private double mLatitude;
	private double mLongitude;
	private float mRadius;
	PendingIntent mIntent;
	boolean mInside;

	private Geofence() {
	}

	public String getRequestId() {
		return mRequestId;
	}

	boolean contains(Location l) {
		float[] d = new float[1];
		Location.distanceBetween(mLatitude, mLongitude, l.getLatitude(), l.getLongitude(), d);
		return d[0] <= mRadius;
	}

	public static final class Builder {

		private final Geofence mFence = new Geofence();

		public Builder setRequestId(String requestId) {
			mFence.mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mFence.mTransitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mFence.mLatitude = latitude;
			mFence.mLongitude = longitude;
			mFence.mRadius = radius;
			return this;
		}

		public Builder setLoiteringDelay(int millis) {
			return this;
		}

		public Builder setNotificationResponsiveness(int millis) {
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			return this;
		}

		/**
		 * Checks nothing; the library throws when required fields are unset.
		 */
		public Geofence build() {
			return mFence;
		}
	}
}
