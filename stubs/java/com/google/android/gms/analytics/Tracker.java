// Stand-in for Google Play services analytics Tracker: keeps the hits sent in memory and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	public synchronized void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (mScreenName != null)
			hit.put("screenName", mScreenName);
		mHits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
