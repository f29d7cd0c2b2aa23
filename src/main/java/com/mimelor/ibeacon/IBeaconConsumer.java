/*
 * Contract for a component that binds to the beacon service: it supplies binding, unbinding and a
 * context, and is called on connect.
 */
package com.mimelor.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer{
	public void onIBeaconServiceConnect();

	public boolean bindService (Intent intent, ServiceConnection connection, int mode);

	public Context getApplicationContext();
	public void unbindService(ServiceConnection connection);

}
