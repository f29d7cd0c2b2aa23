/*
 * Carries one scan's beacons and the region across a broadcast. writeToParcel writes the typed
 * list first and the region second, and the private Parcel constructor reads them in that order,
 * rebuilding each beacon through IBeaconData.CREATOR. An empty list means the region is ranged but
 * no beacon was seen.
 */
package com.mimelor.ibeacon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.mimelor.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Broadcast extra "rangingData": the beacons seen in a ranged region by one scan.
 */
public class RangingData implements Parcelable {
	private ArrayList<IBeaconData> iBeacons;
	private RegionData region;

	public RangingData(Collection<IBeaconData> iBeacons, Region region) {
		// The collection is copied into a new list, so later changes by the caller are not sent,
		// and a null collection throws.
		this.iBeacons = new ArrayList<IBeaconData>(iBeacons);
		this.region = new RegionData(region);
	}

	public Collection<IBeaconData> getIBeacons() {
		// Returns the internal list itself, so a caller's changes alter what gets parceled.
		return iBeacons;
	}

	public Region getRegion() {
		return region;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(iBeacons);
		out.writeParcelable(region, flags);
	}

	public static final Parcelable.Creator<RangingData> CREATOR
		= new Parcelable.Creator<RangingData>() {
		public RangingData createFromParcel(Parcel in) {
			return new RangingData(in);
		}

		public RangingData[] newArray(int size) {
			return new RangingData[size];
		}
	};

	private RangingData(Parcel in) {
		iBeacons = in.createTypedArrayList(IBeaconData.CREATOR);
		region = in.readParcelable(RegionData.class.getClassLoader());
	}
}
