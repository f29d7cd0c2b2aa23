package com.mimelor.ibeacon.service;

/**
 * A monitored region's request, whether the device is inside it and when its beacons were last
 * seen (ms since the epoch, 0 for never).
 */
public class MonitorState {
	private StartRMData startRMData;
	private boolean inside;
	private long lastSeenTime;

	public MonitorState(StartRMData startRMData) {
		this.startRMData = startRMData;
	}

	public StartRMData getStartRMData() {
		return startRMData;
	}

	public boolean getVariable_inside() {
		return inside;
	}

	public void setVariable_inside(boolean inside) {
		this.inside = inside;
	}

	public long getVariable_lastSeenTime() {
		return lastSeenTime;
	}

	public void setVariable_lastSeenTime(long lastSeenTime) {
		this.lastSeenTime = lastSeenTime;
	}
}
