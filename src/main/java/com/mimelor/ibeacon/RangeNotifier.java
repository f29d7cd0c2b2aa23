package com.mimelor.ibeacon;

import java.util.Collection;

/**
 * Callback for objects that are ranging iBeacons
 *
 */
public interface RangeNotifier {	

	/**
	 * Called when ranging updates iBeacon data
	 * @param iBeacons is a list of IBeacon objects that have been found in the region
	 * @param region
	 */
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
