package com.mimelor.model;

import com.google.gson.Gson;

/**
 * Filled by Gson by field name, so renaming a field breaks parsing of stored JSON.
 */
public class SGeoLocation {

	private Double longitude;
	private Double latitude;
	private Float locationRadius;
	private Float regionRadius;

	/**
	 * Null input or malformed JSON gives null instead of an exception.
	 */
	public static SGeoLocation fromJson(String object){
		try {
			Gson gson = new Gson();
			return gson.fromJson(object, SGeoLocation.class);
		} catch (Exception e) {}
		return null;
	}

	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}
	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the regionRadius
	 */
	public Float getRegionRadius() {
		return regionRadius;
	}

	/**
	 * @param regionRadius the regionRadius to set
	 */
	public void setRegionRadius(Float regionRadius) {
		this.regionRadius = regionRadius;
	}

	/**
	 * @return the locationRadius
	 */
	public Float getLocationRadius() {
		return locationRadius;
	}

	/**
	 * @param locationRadius the locationRadius to set
	 */
	public void setLocationRadius(Float locationRadius) {
		this.locationRadius = locationRadius;
	}
}
