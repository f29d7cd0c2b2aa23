package com.mimelor.ibeacon;

/**
 * The beacons with one proximity UUID and, where set, one major and minor, named by a unique id.
 * Null fields are unset.
 */
public class Region {
	protected Integer major;
	protected Integer minor;
	protected String proximityUuid;
	protected String uniqueId;
	protected Double accuracy;

	protected Region() {
	}

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor, Double accuracy) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.accuracy = accuracy;
	}

	public Region(Region otherRegion) {
		this(otherRegion.uniqueId, otherRegion.proximityUuid, otherRegion.major, otherRegion.minor, otherRegion.accuracy);
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
