/*
 * Makes IBeacon Parcelable and turns a collection of these back into plain IBeacon collections,
 * with CREATOR building instances from a Parcel.
 */
package com.mimelor.ibeacon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.mimelor.ibeacon.IBeacon;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A beacon as carried in RangingData.
 */
public class IBeaconData extends IBeacon implements Parcelable {

	/** The beacons as IBeacons; none for null. */
	public static Collection<IBeacon> fromIBeaconDatas(Collection<IBeaconData> iBeaconDatas) {
		// Each call returns a new ArrayList, so the caller can change the result without touching
		// the input collection.
		ArrayList<IBeacon> iBeacons = new ArrayList<IBeacon>();
		if (iBeaconDatas != null)
			iBeacons.addAll(iBeaconDatas);
		return iBeacons;
	}

	@Override
	public int describeContents() {
		// Zero reports that no file descriptors are among the parcelled contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	}

	public static final Parcelable.Creator<IBeaconData> CREATOR
		= new Parcelable.Creator<IBeaconData>() {
		public IBeaconData createFromParcel(Parcel in) {
			return new IBeaconData();
		}

		public IBeaconData[] newArray(int size) {
			// Only allocates the array, and its slots stay null until filled.
			return new IBeaconData[size];
		}
	};
}
