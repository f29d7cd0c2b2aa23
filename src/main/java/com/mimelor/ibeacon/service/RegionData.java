/*
 * Makes a beacon region Parcelable, so it can be written into a Parcel and rebuilt from one.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
package com.mimelor.ibeacon.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.mimelor.ibeacon.Region;

public class RegionData extends Region implements Parcelable  {
	public RegionData(String uniqueId, String proximityUuid, Integer major,
			Integer minor, Double accuracy) {
		super(uniqueId, proximityUuid, major, minor, accuracy);
	}
	public RegionData(Region region) {
		super(region);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Null major, minor and accuracy are written as -1 and read back as null, so a real value
		// of -1 also comes back as null.
		out.writeInt(major == null?-1:major);
		out.writeInt(minor == null?-1:minor);
        out.writeString(proximityUuid);
        out.writeString(uniqueId);
        out.writeDouble(accuracy == null?-1:accuracy);
	}
	public static final Parcelable.Creator<RegionData> CREATOR
    	= new Parcelable.Creator<RegionData>() {
		public RegionData createFromParcel(Parcel in) {
		    return new RegionData(in);
		}
		
		public RegionData[] newArray(int size) {
		    return new RegionData[size];
		}
	};
	private RegionData(Parcel in) {
		
        // The read order must mirror writeToParcel exactly: major, minor, UUID, unique id,
        // accuracy.
        this.major = in.readInt();
        if(this.major == -1) major = null;
        this.minor = in.readInt();
        if(this.minor == -1) minor = null;
        
        this.proximityUuid = in.readString();
        this.uniqueId = in.readString();
        
        this.accuracy = in.readDouble();
        if(this.accuracy == -1) accuracy = null;
	}
}
