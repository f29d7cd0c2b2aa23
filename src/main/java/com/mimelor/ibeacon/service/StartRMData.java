package com.mimelor.ibeacon.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to IBeaconService to range or monitor a region: the region and the broadcast action
 * that receives its MonitoringData or RangingData.
 */
public class StartRMData implements Parcelable {
	private RegionData regionData;
	private String callbackPackageName;

	/**
	 * The scan periods and flag are taken for callers that time scans; IBeaconService does no
	 * Bluetooth scan itself, so it keeps none of them.
	 */
	public StartRMData(RegionData regionData, String callbackPackageName, long scanPeriod,
			long betweenScanPeriod, boolean backgroundFlag) {
		this.regionData = regionData;
		this.callbackPackageName = callbackPackageName;
	}

	public RegionData getRegionData() {
		return regionData;
	}

	public String getCallbackPackageName() {
		return callbackPackageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(regionData, flags);
		out.writeString(callbackPackageName);
	}

	public static final Parcelable.Creator<StartRMData> CREATOR
		= new Parcelable.Creator<StartRMData>() {
		public StartRMData createFromParcel(Parcel in) {
			return new StartRMData(in);
		}

		public StartRMData[] newArray(int size) {
			return new StartRMData[size];
		}
	};

	private StartRMData(Parcel in) {
		regionData = in.readParcelable(RegionData.class.getClassLoader());
		callbackPackageName = in.readString();
	}
}
