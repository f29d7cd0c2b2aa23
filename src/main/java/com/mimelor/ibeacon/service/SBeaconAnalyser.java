/*
 * Keeps a short history of region enter and exit events, stored as JSON in SharedPreferences, and
 * checks whether its newest entries end with a registered sequence. analyse appends an event,
 * trims and saves the history, then compares it against each sequence. A match starts a thread
 * that refreshes cached action definitions and then posts a notification built from those actions.
 * A separate preferences file holds timestamps that rate-limit notifications per sequence id.
 */
package com.mimelor.ibeacon.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;
import com.mimelor.internal.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SBeaconAnalyser {
	/**
	 * Event history, oldest first; it is loaded in the constructor and trimmed to the newest 10 on
	 * each save.
	 */
	private ArrayList<Packet> mPackets;
	/**
	 * Sequences keyed by non-zero id; these are held only in memory, unlike the history.
	 */
	private SparseArray<ArrayList<Packet>> mMoniterPacketSequences = new SparseArray<ArrayList<Packet>>();
	
	public SBeaconAnalyser(Context c) {
		loadFromPref(c);
	}
	
	/**
	 * A missing key yields "[]" and so an empty list; any parse failure also falls back to an
	 * empty list.
	 */
	private void loadFromPref(Context c) {
		try {
			SharedPreferences sharedPref = c.getSharedPreferences("SBeaconAnalyser", Context.MODE_PRIVATE);
			String str = sharedPref.getString("SBeaconAnalyser", "[]");
			Gson gson = new Gson();
			Type arrayListType = new TypeToken<ArrayList<Packet>>(){}.getType();
			mPackets = gson.fromJson(str, arrayListType);
		} catch (Exception e) {
			mPackets = new ArrayList<Packet>();
		}
	}
	
	private void saveToPref(Context c) {
		try {
			// Removes the oldest entries first, so the in-memory list and the stored copy both
			// keep the 10 newest packets.
			while(mPackets.size() > 10) {
				mPackets.remove(0);
			}
			SharedPreferences sharedPref = c.getSharedPreferences("SBeaconAnalyser", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			Gson gson = new Gson();
			String str = gson.toJson(mPackets);
			editor.putString("SBeaconAnalyser", str);
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	public boolean addMonitoringSequence(Integer seqId, ArrayList<Packet> packets) {
		boolean result = false;
		// Rejects a null or empty sequence and a null or zero id; adding an id again replaces its
		// sequence.
		if(packets != null && packets.size() != 0 && seqId != null && seqId != 0) {
			mMoniterPacketSequences.put(seqId, packets);
			Gson gson = new Gson();
			@SuppressWarnings("unused")
			String str = gson.toJson(mMoniterPacketSequences);
			result = true;
		}
		return result;
	}
	
	public boolean removeMonitoringSequence(Integer seqId) {
		boolean result = false;
		if(seqId != null && seqId != 0) {
			mMoniterPacketSequences.remove(seqId);
			result = true;
		}
		return result;
	}
	
	public void analyse(Context c, String uniqueId, Long time, Boolean isInsideRegion) {
		// With no registered sequences nothing is recorded, so the history grows only while at
		// least one sequence is monitored.
		if(mMoniterPacketSequences == null || mMoniterPacketSequences.size() == 0 || uniqueId == null || time == null || time == 0) {
			return;
		}
		
		// Entering any region except testregion tries sequence 1000 directly, subject to its
		// 10-hour cap.
		if(isInsideRegion && shouldShowMessageForSequence(c, 1000) == true && uniqueId.equals("testregion") == false) {
			try {
				notifiSequenceMatched(c, 1000);
			} catch (Exception e) {
			}
		}
		
		Packet packet = new Packet(uniqueId, time, isInsideRegion);
		mPackets.add(packet);
		saveToPref(c);
		analysePatren(c);
	}
	
	private void analysePatren(final Context c) {
		try {
			for(int it = 0; it < mMoniterPacketSequences.size(); it++) {
				final ArrayList<Packet> ps = mMoniterPacketSequences.valueAt(it);
				final Integer sid = mMoniterPacketSequences.keyAt(it);
				boolean isMathced = false;
				// Compare the most recent packets with the tail of the monitored sequence
				for(int i = mPackets.size() - ps.size(); i >= 0 && i < mPackets.size() && i - (mPackets.size() - ps.size()) < ps.size(); i++) {
					isMathced = true;
					Packet p1 = mPackets.get(i);
					Packet p2 = ps.get(i - (mPackets.size() - ps.size()));
					if(p1.equals(p2) == false) {
						isMathced = false;
						break;
					}
				}
				if(isMathced) {
					// The request runs off the calling thread. The notification is attempted even
					// when offline or after a failed request, using the previously cached actions.
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								if(Utility.isConnectedToInternet(c)){
									String actions = Utility.makePOSTRequest(Utility.getStringResourceByName(c, "beacon_actions_url"), "", 30000);
									// Only responses longer than 20 characters replace the cache.
									if(actions != null && actions.length() > 20) {
										SharedPreferences settings = c.getApplicationContext().getSharedPreferences("moniteringSequence", 0);
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("sequenceActions", actions);
										editor.commit();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							notifiSequenceMatched(c, sid);
						}
					});
					t.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
  
    /**
     * Shape of one cached action entry: a sequence id plus string fields for the notification.
     */
    static class SequenceAction {
    	Integer seqId;
    	HashMap<String, String> info;
    }


	public static class Packet {
		String uniqueId;
		Long timestamp;
		Boolean isInside;
		

		public Packet(String uniqueId, Long timestamp, Boolean isInside) {
			super();
			this.uniqueId = uniqueId;
			this.timestamp = timestamp;
			this.isInside = isInside;
		}
		
		public String getUniqueId() {
			return uniqueId;
		}
		
		public Boolean getIsInside() {
			return isInside;
		}
		
		/**
		 * The timestamp is ignored, so packets match by region id and direction alone. A null
		 * field throws, which is caught and treated as unequal; a non-Packet argument falls back
		 * to identity.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if(o != null) {
				if(o.getClass() == Packet.class) {
					try {
						Packet p = (Packet) o;
						if(uniqueId.equals(p.uniqueId) && isInside.equals(p.isInside)) {
							result = true;
						}
					} catch (Exception e) {
					}
				} else {
					result = super.equals(o);
				}
			}
			return result;
		}
	
		
	}
	
	private String getusername(Context c) {
		return SClientManager.getInstance().getFullName(c);
	}
	
	/**
	 * A missing timestamp reads as 0, so the first check passes. The cap is 60 000 ms, or 36 000
	 * 000 ms for ids 1000 and 2000; for example, a check 59 000 ms after showing returns false.
	 */
	private boolean shouldShowMessageForSequence(Context c, Integer sequenceId) {
		boolean result = false;
		SharedPreferences settings = c.getApplicationContext().getSharedPreferences("moniteringSequence", 0);
		long lastvalue = settings.getLong("lastvisible-"+sequenceId, 0);
		long currenttime = new Date().getTime();
		
		long capDuration = 60*1000; //60 seconds
		if(sequenceId.equals(1000) || sequenceId.equals(2000)) {
			capDuration = 60*60*10*1000; //10 hours
		}
		
		if(currenttime - lastvalue > capDuration){
			result = true;
		}
		return result;
	}
	
	private void didShowMessageForSequence(Context c, Integer sequenceId) {
		SharedPreferences settings = c.getApplicationContext().getSharedPreferences("moniteringSequence", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastvisible-"+sequenceId, new Date().getTime());
		editor.commit();
	}

	private void notifiSequenceMatched(final Context c, Integer sequenceId) {
		// Several ids are folded into 1000 or 2000, so they share one action entry and one
		// rate-limit timestamp.
		if(sequenceId.equals(200) 
				|| sequenceId.equals(203)
				|| sequenceId.equals(204)
				|| sequenceId.equals(202)
				|| sequenceId.equals(205)) {
			sequenceId = 1000;
		} else if(sequenceId.equals(201)
				|| sequenceId.equals(206)
				|| sequenceId.equals(207)
				|| sequenceId.equals(208)
				|| sequenceId.equals(1202)
				|| sequenceId.equals(1200)) {
			sequenceId = 2000;
		}
		
		try {
			String title = null;
			Bundle b = new Bundle();
			// Reading from SharedPreferences
			SharedPreferences settings = c.getApplicationContext().getSharedPreferences("moniteringSequence", 0);
			String str = settings.getString("sequenceActions", "");
			Gson gson = new Gson();
			Type arrayListType = new TypeToken<ArrayList<SequenceAction>>(){}.getType();
			ArrayList<SequenceAction> arraySeqs = gson.fromJson(str, arrayListType);
			
			// Takes the first entry with a matching id and non-null info; its title key becomes
			// the title and every pair goes into the extras.
			for(SequenceAction pacSeq: arraySeqs) {
				if(pacSeq.seqId != null && pacSeq.seqId.equals(sequenceId)) {
					if(pacSeq.info != null) {
						title = pacSeq.info.get("title");
						for(Map.Entry<String, String> e: pacSeq.info.entrySet()){
							b.putString(e.getKey(), e.getValue());
						}
						break;
					}
				}
			}
			
			
			if(sequenceId.equals(1)) {
				title = "Hi from Beaconly!";
			}
			if(title != null && title.length() != 0) {
				// Locking on the class keeps the check and the timestamp write together when
				// several match threads notify at once.
				synchronized (SBeaconAnalyser.class) {
					if(shouldShowMessageForSequence(c, sequenceId)) {
						DeviceUtility.showNotification(c, Utility.getAppName(c), title, b, true, true);
						didShowMessageForSequence(c, sequenceId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
