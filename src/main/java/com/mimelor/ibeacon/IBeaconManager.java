package com.mimelor.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * One per application: tells whether beacons can be scanned for.
 */
public class IBeaconManager {
	public static boolean LOG_DEBUG = false;

	private static IBeaconManager sInstance;
	private Context mContext;

	private IBeaconManager(Context context) {
		mContext = context;
	}

	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (sInstance == null)
			sInstance = new IBeaconManager(context.getApplicationContext());
		return sInstance;
	}

	/**
	 * True when Bluetooth is on, false when it is off.
	 * @throws BleNotAvailableException when the device has no Bluetooth LE
	 */
	public boolean checkAvailability() throws BleNotAvailableException {
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			throw new BleNotAvailableException("Bluetooth LE not supported by this device");
		BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
