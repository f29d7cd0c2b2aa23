// Stand-in for Google Play services GeofencingRequest.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the fences and initial trigger; build accepts an empty list, unlike the library.
 */
public class GeofencingRequest {

	final List<Geofence> mGeofences = new ArrayList<Geofence>();
	int mInitialTrigger;

	public static final class Builder {

		private final GeofencingRequest mRequest = new GeofencingRequest();

		public Builder addGeofences(List<Geofence> geofences) {
			mRequest.mGeofences.addAll(geofences);
			return this;
		}

		public Builder setInitialTrigger(int initialTrigger) {
			mRequest.mInitialTrigger = initialTrigger;
			return this;
		}

		public GeofencingRequest build() {
			return mRequest;
		}
	}
}
