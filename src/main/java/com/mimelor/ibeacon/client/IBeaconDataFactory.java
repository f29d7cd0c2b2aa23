package com.mimelor.ibeacon.client;

import com.mimelor.ibeacon.IBeacon;
import com.mimelor.ibeacon.IBeaconDataNotifier;

/**
 * The method returns nothing, so results arrive only through the notifier.
 */
public interface IBeaconDataFactory {

	/**
	 * Called when IBeacon data needs to be sent to or
	 * refreshed from the server.  The result is delivered to the notifier.
	 * @param iBeacon
	 * @param notifier
	 */
	public void requestIBeaconData (IBeacon iBeacon, IBeaconDataNotifier notifier);

}
