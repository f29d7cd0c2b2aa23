package com.mimelor.ibeacon;

public interface MonitorNotifier {
	/**
	 * State codes for didDetermineStateForRegion; SBeaconReceiver maps each isInside flag to one
	 * of these.
	 */
	public int INSIDE = 1;
	public int OUTSIDE = 0;

    
    /**
     * Called any time the there is a update
     * regarding the devices proximity to a
     * defined beacon region
     */
    public void didEnterRegion(Region region);
    public void didExitRegion(Region region);
    public void didDetermineStateForRegion(int state, Region region);
}
