/*
 * Broadcast receiver that turns beacon service intents into callbacks. Ranging extras go to
 * didRangeBeaconsInRegion; monitoring extras produce a state callback followed by an enter or exit
 * callback. Each broadcast builds a fresh analyser, which reloads the stored history, and records
 * enter and exit events into it. Entering a region also runs the service's enter-region action.
 */
package com.mimelor.ibeacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mimelor.device.DeviceUtility;
import com.mimelor.ibeacon.IBeacon;
import com.mimelor.ibeacon.IBeaconManager;
import com.mimelor.ibeacon.MonitorNotifier;
import com.mimelor.ibeacon.RangeNotifier;
import com.mimelor.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class SBeaconReceiver extends BroadcastReceiver implements RangeNotifier, MonitorNotifier {
	static final String TAG = "SBeaconReceiver";
	/**
	 * Both are reset on every onReceive and used by the callbacks that follow within it.
	 */
	private SBeaconAnalyser mAnalyser;
	private Context mContext;
	
	
	/**
	 * Pairs a sequence id with its packet list.
	 */
	static class PacketSequence{
		public Integer id;
		public ArrayList<SBeaconAnalyser.Packet> sequence;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("onReceive : beacon found");
		mContext = context;
		mAnalyser = new SBeaconAnalyser(mContext);
		
		Collection<IBeacon> iBeacons = new ArrayList<IBeacon>();
		
		RangingData rangingData = null;
		MonitoringData monitoringData = null;
        if (intent != null && intent.getExtras() != null) {
        	// One broadcast may carry ranging data, monitoring data or both; each one present is
        	// handled, ranging first.
        	monitoringData = (MonitoringData) intent.getExtras().get("monitoringData");
        	rangingData = (RangingData) intent.getExtras().get("rangingData");
        }

     	if (rangingData != null) {
          if (IBeaconManager.LOG_DEBUG) Log.d(TAG, "got ranging data");
          if (rangingData.getIBeacons() == null) Log.w(TAG, "Ranging data has a null iBeacons collection");
          
          if (this != null) {
          	didRangeBeaconsInRegion(IBeaconData.fromIBeaconDatas(rangingData.getIBeacons()), rangingData.getRegion());
          }
      } 
      if (monitoringData != null) {
          if (IBeaconManager.LOG_DEBUG) Log.d(TAG, "got monitoring data");
          if (this != null) { 
          	if (IBeaconManager.LOG_DEBUG) Log.d(TAG, "Calling monitoring notifier:"+this);
              // State is reported before the enter or exit callback for the same region.
              didDetermineStateForRegion(
              		((monitoringData.isInside())?MonitorNotifier.INSIDE:MonitorNotifier.OUTSIDE), 
              		monitoringData.getRegion());
              
              if (monitoringData.isInside()) {
              	didEnterRegion(monitoringData.getRegion());
              } else {
              	didExitRegion(monitoringData.getRegion());          	
              }
          }
      }
	
	}

	@Override
	public void didEnterRegion(Region region) {
		Log.d(TAG, "didEnterRegion: " + region.getUniqueId());
		if(mAnalyser != null){
			mAnalyser.analyse(mContext, region.getUniqueId(), new Date().getTime(), true);
		}
		// This runs whether or not an analyser exists, after the event has been recorded.
		SBeaconService.performActionForEnterRegion(mContext, region);
	}

	@Override
	public void didExitRegion(Region region) {
		Log.d(TAG, "didExitRegion: " + region.getUniqueId());
		if(mAnalyser != null) {
			mAnalyser.analyse(mContext, region.getUniqueId(), new Date().getTime(), false);
		}
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		Log.d(TAG, "didDetermineStateForRegion: " + region.getUniqueId());
		
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
		Log.d(TAG, "didRangeBeaconsInRegion: " + region.getUniqueId());
		// Posts one identical notification for each beacon in the collection.
		for(IBeacon beacon: iBeacons){
			DeviceUtility.showNotification(mContext, "beacon", "Ranging " + region.getUniqueId() + " d = ", null, false, false);
		}
	}
}
