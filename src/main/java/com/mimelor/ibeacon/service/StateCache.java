/*
 * Stores each region's monitor state, its inside flag and last-seen time, in the private
 * SharedPreferences file "StateCache". The keys are the region's unique id plus "_inside" or
 * "_seenTime". cache writes both values, restoreState copies them into a given MonitorState, and
 * removeState deletes them. Unknown regions restore as outside with time 0. Every method ignores
 * null arguments and prints and swallows exceptions.
 */
package com.mimelor.ibeacon.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.mimelor.ibeacon.Region;

public class StateCache {

	private Context mContext;
	private SharedPreferences mPrefs;

	public StateCache(Context c) {
		mContext = c;
		mPrefs = mContext.getSharedPreferences("StateCache", Context.MODE_PRIVATE);
	}
	
	private String getKeyForInside(Region region) {
		// Regions with the same unique id share one stored state.
		return region.getUniqueId() + "_inside";
	}

	private String getKeyForSeenTime(Region region) {
		return region.getUniqueId() + "_seenTime";
	}
	
	public void cache(MonitorState ms, Region region) {
		
		if (ms == null || region == null)
			return;
		
		try {
			SharedPreferences.Editor editor = mPrefs.edit();
			
			String ikey = getKeyForInside(region);
			String tkey = getKeyForSeenTime(region);
			
			editor.putBoolean(ikey, ms.getVariable_inside());
			editor.putLong(tkey, ms.getVariable_lastSeenTime());
			
			// commit writes synchronously before cache returns.
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public MonitorState restoreState(MonitorState ms, Region region) {
		
		if (ms == null || region == null) 
			return ms;
					
		try {
			String ikey = getKeyForInside(region);
			String tkey = getKeyForSeenTime(region);
			
			// Missing keys give false and 0, so a region never cached restores as not inside and
			// never seen.
			ms.setVariable_inside(mPrefs.getBoolean(ikey, false));
			ms.setVariable_lastSeenTime(mPrefs.getLong(tkey, 0l));
			
		} catch(Exception e) {
			e.printStackTrace();
		}		
		
		return ms;
	}
	
	public void removeState(Region region) {
		
		if (region == null) 
			return;
		
		try {
			SharedPreferences.Editor editor = mPrefs.edit();
			
			String ikey = getKeyForInside(region);
			String tkey = getKeyForSeenTime(region);
			
			
			editor.remove(ikey);
			editor.remove(tkey);

			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}		
		
	}
}
