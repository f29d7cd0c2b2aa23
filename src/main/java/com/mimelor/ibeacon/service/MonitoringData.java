/*
 * Carries an inside flag and the region across a broadcast. writeToParcel writes the flag as one
 * byte and then the region, and the private Parcel constructor reads them back in that same order,
 * so the two must change together. Android uses CREATOR to rebuild the object from the parcel.
 */
package com.mimelor.ibeacon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.mimelor.ibeacon.Region;

/**
 * Broadcast extra "monitoringData": the device has entered (inside) or left a monitored region.
 */
public class MonitoringData implements Parcelable {
	private boolean inside;
	private RegionData region;

	public MonitoringData(boolean inside, Region region) {
		this.inside = inside;
		// The region is wrapped in a RegionData so it can be written with writeParcelable.
		this.region = new RegionData(region);
	}

	public boolean isInside() {
		return inside;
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
		out.writeByte((byte) (inside ? 1 : 0));
		out.writeParcelable(region, flags);
	}

	public static final Parcelable.Creator<MonitoringData> CREATOR
		= new Parcelable.Creator<MonitoringData>() {
		public MonitoringData createFromParcel(Parcel in) {
			return new MonitoringData(in);
		}

		public MonitoringData[] newArray(int size) {
			return new MonitoringData[size];
		}
	};

	private MonitoringData(Parcel in) {
		// The writer only puts 0 or 1, so 1 reads as inside.
		inside = in.readByte() == 1;
		region = in.readParcelable(RegionData.class.getClassLoader());
	}
}
