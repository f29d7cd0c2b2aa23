/*
 * Beacon data contract: string key-value pairs, optional coordinates, a dirty flag and syncing
 * reported through a notifier.
 */
package com.mimelor.ibeacon;

public interface IBeaconData {
	public boolean isDirty();
	public void set(String key, String value);
	public String get(String key);
	public Double getLatitude();
	public void setLatitude(Double l);
	public Double getLongitude();
	public void setLongitude(Double l);
	public void sync(IBeaconDataNotifier notifier);
}
