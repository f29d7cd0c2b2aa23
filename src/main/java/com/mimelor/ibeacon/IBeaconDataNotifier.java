package com.mimelor.ibeacon;

import com.mimelor.ibeacon.client.DataProviderException;

/**
 *  Callback for implementations that provide a mechanism to request data from an iBeacon by contacting the iBeacon's server
 *
 */
public interface IBeaconDataNotifier {

	/**
	 * A data update occurred on iBeacon iBeacon with the indicated data object.
	 * @param iBeacon
	 * @param data
	 * @param exception
	 */
	public void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData data, DataProviderException exception);
}
