package com.mimelor.ibeacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the regions that callers range and monitor, each started with an intent carrying the int
 * extra "what" and the StartRMData extra "StartRMData", and broadcasts what is seen in a region to
 * that region's callback action. It does no Bluetooth scan itself: what a scan finds is handed in
 * through reportRegionState.
 */
public class IBeaconService extends Service {
	static final int START_RANGING = 2;
	static final int STOP_RANGING = 3;
	static final int START_MONITORING = 4;
	static final int STOP_ALL_MONITORING = 7;

	private static IBeaconService sRunning;

	// by region unique id
	private final HashMap<String, MonitorState> mMonitored = new HashMap<String, MonitorState>();
	private final HashMap<String, StartRMData> mRanged = new HashMap<String, StartRMData>();
	private StateCache mStateCache;

	@Override
	public void onCreate() {
		super.onCreate();
		mStateCache = new StateCache(this);
		sRunning = this;
	}

	@Override
	public void onDestroy() {
		sRunning = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_STICKY;
		StartRMData data = intent.getParcelableExtra("StartRMData");
		RegionData region = data == null ? null : data.getRegionData();
		int what = intent.getIntExtra("what", 0);
		if (what == STOP_ALL_MONITORING) {
			// The regions' inside states stay cached, so a region monitored again keeps its state.
			mMonitored.clear();
		} else if (region == null) {
			return START_STICKY;
		} else if (what == START_RANGING) {
			mRanged.put(region.getUniqueId(), data);
		} else if (what == STOP_RANGING) {
			mRanged.remove(region.getUniqueId());
		} else if (what == START_MONITORING) {
			mMonitored.put(region.getUniqueId(), mStateCache.restoreState(new MonitorState(data), region));
		}
		return START_STICKY;
	}

	/**
	 * What a scan reports, on the main thread: the beacons of the region with this unique id are in
	 * range (inside) or gone. If the region is monitored and this changes its state, its callback
	 * gets MonitoringData; if it is ranged, its callback gets RangingData with the beacon seen, or
	 * none. Returns false when the service is not running or has no such region.
	 */
	public static boolean reportRegionState(String uniqueId, boolean inside) {
		IBeaconService service = sRunning;
		if (service == null)
			return false;
		MonitorState ms = service.mMonitored.get(uniqueId);
		if (ms != null) {
			RegionData region = ms.getStartRMData().getRegionData();
			if (inside)
				ms.setVariable_lastSeenTime(System.currentTimeMillis());
			if (ms.getVariable_inside() != inside) {
				ms.setVariable_inside(inside);
				service.send(ms.getStartRMData(), "monitoringData", new MonitoringData(inside, region));
			}
			service.mStateCache.cache(ms, region);
		}
		StartRMData ranged = service.mRanged.get(uniqueId);
		if (ranged != null) {
			ArrayList<IBeaconData> iBeacons = new ArrayList<IBeaconData>();
			if (inside)
				iBeacons.add(new IBeaconData());
			service.send(ranged, "rangingData", new RangingData(iBeacons, ranged.getRegionData()));
		}
		return ms != null || ranged != null;
	}

	private void send(StartRMData data, String key, Parcelable value) {
		Intent intent = new Intent(data.getCallbackPackageName());
		intent.setPackage(getPackageName());
		intent.putExtra(key, value);
		sendBroadcast(intent);
	}
}
