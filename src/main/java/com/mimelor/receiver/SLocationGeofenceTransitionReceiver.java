/*
 * Handles geofence broadcasts. It picks the first triggering geofence whose request id parses to a
 * stored location and clears an hourly "inside" flag on exit. On enter or dwell it refreshes
 * campaign, featured campaign, merchant and location data on a background thread, then decides
 * whether to post one campaign notification. That decision runs in synchronized static methods. It
 * checks a daily alert cap kept in one SharedPreferences file, a per-location, per-hour inside
 * flag kept in another, and the featured-alert preference of a signed-in user. Posting an alert
 * raises the cap counters, sends tracking events and sets the inside flag, so later transitions in
 * the same hour are ignored; simulateWithLocationId drives the same path for a given id.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.util.Date;
import java.util.List;

public class SLocationGeofenceTransitionReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SLocationGeofenceTransitionReceiver";
	
	/**
	 * Name of the preferences file that holds every capping counter, each stored as an int that
	 * reads as 0 until first written.
	 */
	private static final String FEATURED_ALERT_CAPPING_PREF = "FEATURED_ALERT_CAPPING_PREF";
	/**
	 * Key prefixes for the three capping counters: rule 1 appends a featured campaign id, rule 2
	 * appends the day string and then the id, and rule 3 appends only the day string.
	 */
	private static final String CAPPING_RULE_1_KEY = "CAPPING_RULE_1_KEY_";
	private static final String CAPPING_RULE_2_KEY = "CAPPING_RULE_2_KEY_";
	private static final String CAPPING_RULE_3_KEY = "CAPPING_RULE_3_KEY_";

    /**
     * Key of the inside flag: the location id followed by the current time formatted to the hour.
     * Location 42 gets a key starting "__inside__42__" that changes every hour, so an old flag
     * simply stops being read.
     */
    static String INSIDE_KEY_FORMAT = "__inside__%d__%s";
    /**
     * Separate preferences file that holds only the inside flags, keyed by INSIDE_KEY_FORMAT.
     */
    static String LOCATION_INSIDE_STATS_PREF = "LOCATION_INSIDE_STATS_PREF";

	/**
	 * Used only for the debug notifications; the worker thread and the static methods take the
	 * context as a parameter instead.
	 */
	private Context mContext;
	/**
	 * Keeps the last id that parsed even when no location matched it, and keeps its earlier value
	 * if no request id parses at all.
	 */
	private Integer mLocationId;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,String.valueOf(intent.getExtras()));
		mContext = context;
		
		Utility.debugNotification(mContext, "onReceive GeofenceTransition");
                // A null event leaves fenceList null, so the method leaves through the no-geofence
                // branch.
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                
                List<Geofence> fenceList = null;
                if (event != null)
                	fenceList = event.getTriggeringGeofences();
                
                SLocation location = null;
        		if(fenceList != null) {
        			
        			Log.d(TAG, "geofences count = " + fenceList.size());
        			Utility.debugNotification(mContext, "geofences count = " + fenceList.size());
        			// Use the first triggering geofence that maps to a known location
        			for (Geofence fence : fenceList) {
        				try {
                            // A request id that is not a number throws here, and the empty catch
                            // moves on to the next geofence; a failing lookup is swallowed the
                            // same way.
                            mLocationId = Integer.parseInt(fence.getRequestId());
        					// Get location by ID
        					location = SClientManager.getInstance().getLocationById(context, mLocationId);
        					// Example: for request ids "abc", "12" and "15" where only 15 is
        					// stored, "abc" throws, 12 sets mLocationId but finds no location, and
        					// 15 breaks the loop with both set.
        					if(mLocationId != null && location != null) {

        						Log.d(TAG, location.getName());
        						Utility.debugNotification(mContext, location.getName());
        						break;
        					}
        				} catch (Exception e) { }
        			}
        			
        			// Check transition type
        			int transitionType = event.getGeofenceTransition();
        			// DWELL goes on to the content update like ENTER. The already-inside check
        			// for it is made when the content update finishes.
        			if (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
        				Utility.debugNotification(mContext, "dwell mall");
                    }
        			else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
        				Utility.debugNotification(mContext, "exit mall");
                        // Clears the flag for the current hour, then returns so that no content
                        // update or alert follows an exit.
                        setOutside(context, mLocationId);
                        return;
                    }
                    else if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        Utility.debugNotification(mContext, "enter mall");

                        // An enter is dropped when an alert was already shown for this location in
                        // the current hour.
                        if (isInside(context, mLocationId)){
                            Log.d(TAG, "Error: already isInside");
                            Utility.debugNotification(mContext, "Error: already isInside");
                            return;
                        }
                    }
                    else
                    	return;
        			
        		}
        		else {
        			Log.d(TAG, "no geofence found for this intent");
        			Utility.debugNotification(mContext, "no geofence found for this intent");
        			return;
        		}
        		// Reached only for ENTER or DWELL; on EXIT a null id went to setOutside, which
        		// ignores null.
        		if(mLocationId == null) {
        			Log.d(TAG, "location id not found from geofence");
        			Utility.debugNotification(mContext, "location id not found from geofence");
        			return;
        		}
        		if (location == null) {
        			Log.d(TAG, "Location not found for location id = " + mLocationId);
        			Utility.debugNotification(mContext, "Location not found for location id = " + mLocationId);
        			return;
        		}
        		// The update runs on its own thread with this transition's context and id.
        		// onReceive returns before it finishes.
        		updateContentsWithCallbackOnFinish(context, mLocationId);
	}
	
	/**
	 * Runs the alert path for a given id without a geofence event. It first clears the current
	 * hour's inside flag so the inside check cannot block it. It skips the location lookup
	 * onReceive does; contentUpdateFinished still returns if the id has no stored location.
	 */
	public void simulateWithLocationId(Context context, Integer locationId) {
		
		mContext = context;
		this.mLocationId = locationId;
		setOutside(context, this.mLocationId);
		updateContentsWithCallbackOnFinish(context, locationId);
	}
	
	/**
	 * Update contents on background and show featured campaign alerts
	 */
	private void updateContentsWithCallbackOnFinish(final Context context, final Integer locationId) {
		// The four updates run in order on one new thread; an exception from any of them skips the
		// rest and is swallowed.
		Thread alertSoundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Update campaigns, fCampaigns, merchants and locations
					SClientManager.getInstance().updateCampaignsSynchronusly(context);
					SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(context);
					SClientManager.getInstance().updateMerchantsSynchronusly(context);
					SClientManager.getInstance().updateLocationsSynchronusly(context);
			        
					
				} catch (Exception e) {
					
				} finally {
					// Called in finally so the alert decision runs even after a failed or partial
					// update, using whatever data is already stored.
					contentUpdateFinished(context, locationId);
				}
			}
		});
		
		alertSoundThread.start();
	}
	
	/**
	 * Private methods to load objects by id from the database; an id of -1 yields null
	 */
	private static SLocation getLocationById(Context context, Integer id) {
		// Comparing the Integer with -1 unboxes it, so a null id throws NullPointerException
		// instead of returning null.
		if(id == -1) return null;
		return SClientManager.getInstance().getLocationById(context, id);
	}
	
	private static SFeaturedCampaign getFeaturedCampaignAtLocation(Context context, Integer id) {
		if(id == -1) return null;
		return SClientManager.getInstance().getPrefferedFeaturedCampaign(context, id);
	}
	
	private static SCampaign getRandomCampaignAtLocation(Context context, Integer id) {
		if(id == -1) return null;
		return SClientManager.getInstance().getPrefferedCampaign(context, id);
	}
	
	
	private static SCampaign getCampaignById(Context context, Integer id) {
		if(id == -1) return null;
		return SClientManager.getInstance().getCampaignById(context, id);
	}
	
	private static SMerchant getMerchantById(Context context, Integer id) {
		if(id == -1) return null;
		return SClientManager.getInstance().getMerchantById(context, id);
	}
	
	/**
	 * Static method that should be called once location contents has been updated after user entered a mall
	 * @param context
	 * @param locationId
	 */
	private synchronized static void contentUpdateFinished(Context context, Integer locationId) {
		
		// Checked again here, under the class lock, because the flag is set only after an alert.
		if (isInside(context, locationId)) {
			Log.d(TAG, "Error: already isInside");
			Utility.debugNotification(context, "Error: already isInside");
			return;
		}
		
		// Check if the daily alert limit allows showing an alert
		if(shouldShowFeaturedAlertFor(context)) {
			
			// Used only in the log line written when no featured campaign is found.
			Date date = new Date();
			
			// Load location by Id
			SLocation location = getLocationById(context, locationId);
			// A missing location ends the path here with no counter changed; the daily count only
			// grows when an alert is shown.
			if(location == null) {
				Utility.debugNotification(context, "mall not found " + locationId);
				Log.d(TAG,"Location not found in the database: id = " + locationId);
				return;
			}
			
			// Track activity
	    	SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
	    			"" + location.getName(), null);
			// Load featured campaign for this location
			SCampaign campaign = null;
			// Campaign choice: the featured campaign's own campaign comes first. If there is no
			// featured campaign, or its campaign id has no stored campaign, the location's
			// preferred campaign is used.
			SFeaturedCampaign fCampaign = getFeaturedCampaignAtLocation(context, locationId);
			if(fCampaign != null)
				campaign = getCampaignById(context, fCampaign.getCampaignId());
			else {
				Utility.debugNotification(context, "FC not found for loc id = " + locationId);
				Log.d(TAG,"Featured campaign not found for location id = " + locationId + " at " + date.toString());
			}
			if (campaign == null) {
				campaign = getRandomCampaignAtLocation(context, locationId);
			}
			
			// show alert and increment cap count
			if(campaign == null) {
				Log.d(TAG,"No random campaign fond after appliying capping rules for loc id = " + locationId);
                Utility.debugNotification(context, "No random campaign fond after appliying capping rules for loc id = " + locationId);
		    	// Nothing is shown and the inside flag stays unset, so a later enter or dwell in
		    	// the same hour tries again.
		    	SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
		    			String.format("NO_CAMPAIGN_FOUND_FOR_ALERTS"), null);
				return;
			} else {
				// fCampaign may be null when the campaign came from the fallback; only the cap
				// count step in showFeaturedAlert looks at it.
				showFeaturedAlert(context, location, fCampaign, campaign);
			}
			
			
		}
	}
	
	/**
	 * Show featured alert for the campaign
	 * @param context
	 * @param location
	 * @param fCampaign
	 * @param campaign
	 */
	private synchronized static void showFeaturedAlert(Context context, SLocation location, SFeaturedCampaign fCampaign, SCampaign campaign) {

		// Only a signed-in user with the featured-alert preference off is blocked; a user who is
		// not signed in passes this check.
		if(SClientManager.getInstance().isSignedIn(context) && 
				!SClientManager.getInstance().isPreferenceEnable(context, SUser.Preference.FEATURED_ALERT)) {
			Utility.debugNotification(context, "FA are disabled from user pref");
			SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
	    			"FEATURED_PREFERENCE_DISABLED", null);
			return;
		}
		
		if(campaign != null && location != null) {
			SMerchant merchant = getMerchantById(context, campaign.getMerchantId());
			
			String merchantName;
			
			// A campaign whose merchant id has no stored merchant, or is -1, is shown under the
			// app name instead.
			if (merchant == null) 
				merchantName = Utility.getAppName(context);
			 else 
				merchantName = merchant.getName();
			
			
			// Example: campaign "Sale" with merchant "Shop" gives "Sale at Shop"; the notification
			// title is the app name.
			String notiMessage = campaign.getName() + " at " + merchantName;
			
			Bundle b = new Bundle();
			b.putString("id", "" + campaign.getId());
			b.putString("type", "c");
			
			// show nofitication
			DeviceUtility.showNotification(context, Utility.getAppName(context), notiMessage, b, true, true);
			
			// increment notification count
            incrementNumberOfTimesAlertShown(context, fCampaign, campaign);
            // Only the daily total for rule 3 is counted in this class; the per-campaign counts
            // live in the client manager.
            incrementNumberOfTimesFeaturedAlertShownToday(context);

            // track activity
            trackAction(context, campaign);

            // Set last, after the notification and counters, so a later enter or dwell for this
            // location in the same hour stops at the inside check.
            setInside(context, location.getId());
            
        } else {
        	Log.d(TAG, "showFeaturedAlert: location or campaign is null");
        	Utility.debugNotification(context, "showFeaturedAlert: location or campaign is null");
        }
	}
	
	private static void trackAction(Context context, SCampaign campaign) {
		if(campaign != null) {
	    	// The analytics event is sent at once. The server tracking call runs on its own thread
	    	// only when a connection is present, and any failure there is printed and dropped.
	    	SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
	    			"FEATURED_ALERT_SENT", null);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(Utility.isConnectedToInternet(context))
						SClientManager.getInstance().requestTrackActivity(context, SClientManager.TrackActionType.ALERT_SENT, 
								SClientManager.TrackObjectType.CAMPAIGN, campaign.getId());
					} catch (NoInternetConnectionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						
						e.printStackTrace();
					} 
				}
			});
			thread.start();
		}
	}


	
	// Capping Rules
	private static boolean shouldShowFeaturedAlertFor(Context context) {
		
		boolean returnValue = true;
		
		// The daily maximum comes from the client manager; if it is 0, the count, which is at
		// least 0, always meets it and no alert is shown.
		final int MAX_FEATURED_ALERTS_PER_DAY = SClientManager.getInstance().capCountForKey(context, "MAX_CAPP_COUT_ALERTS_PER_DAY");

		// Example: with a maximum of 3 and three alerts counted today, 3 >= 3 fails the rule. The
		// counter is keyed by today's date, so it starts again at 0 the next day.
		if (getNumberOfTimesFeaturedAlertShownToday(context) >= MAX_FEATURED_ALERTS_PER_DAY) {

			Log.d(TAG,"shouldShowFeaturedAlertFor returning false capping rule 3: Max alerts shown today");
      Utility.debugNotification(context, "capping rule 3 fail: Max alters shown today");
      SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
  			String.format("CAPPING_RULE_3_FAIL:%d_ALERTS_SHOWN_TODAY", MAX_FEATURED_ALERTS_PER_DAY), null);

			returnValue = false;
		}
		
		return returnValue;
	}

	/**
	 * Rules for one featured campaign, checked in order and stopping at the first failure: no
	 * campaign, shown twice in total, shown once today, then three alerts in all today. The daily
	 * limit here is a fixed 3, not the configured maximum.
	 */
	private static boolean shouldShowFeaturedAlertFor(Context context, SFeaturedCampaign fCampaign) {
		
		boolean returnValue = true;
		
		if(fCampaign == null) {
			returnValue = false;
		} else if (getNumberOfTimesFeaturedAlertShown(context, fCampaign) >= 2) {

			Log.d(TAG,"shouldShowFeaturedAlertFor returning false capping rule 1 fail fCampaignId = " + fCampaign.getId());
            Utility.debugNotification(context, "capping rule 1 fail");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
			"CAPPING_RULE_1_FAIL", null);
			returnValue = false;
		} else if (getNumberOfTimesFeaturedAlertShownToday(context, fCampaign) >= 1) {

			Log.d(TAG,"shouldShowFeaturedAlertFor returning false capping rule 2 fail fCampaignId = " + fCampaign.getId());
            Utility.debugNotification(context, "capping rule 2 fail");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
			"CAPPING_RULE_2_FAIL", null);

			returnValue = false;
		} else if (getNumberOfTimesFeaturedAlertShownToday(context) >= 3) {

			Log.d(TAG,"shouldShowFeaturedAlertFor returning false capping rule 3 fail fCampaignId = " + fCampaign.getId());
            Utility.debugNotification(context, "capping rule 3 fail");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(context, "GEOFENCE", "DID_ENTER_LOCATION",
			"CAPPING_RULE_3_FAIL", null);

			returnValue = false;
		}
		
		return returnValue;
	}
	
	
	private static void updateCappingPreferenceFor(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(FEATURED_ALERT_CAPPING_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the new count is stored before the caller goes on.
		editor.commit();
	}
	
	private static int getCappingPreferenceFor(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(FEATURED_ALERT_CAPPING_PREF, Context.MODE_PRIVATE);
		// Absent keys read as 0, so each counter starts at zero for a new day or campaign.
		int count = settings.getInt(key, 0);
		return count;
	}
	
	/*
	 * Featured Campaign specific Methods
	 */
	
	// Capping Rule 1
	private static int getNumberOfTimesFeaturedAlertShown(Context context, SFeaturedCampaign fCampaign) {
		// Total across all days for one featured campaign; id 7 gives the key
		// "CAPPING_RULE_1_KEY_7".
		String key = CAPPING_RULE_1_KEY  + fCampaign.getId();
		int value = getCappingPreferenceFor(context, key);
		return value;
	}
	
	private static void incrementNumberOfTimesFeaturedAlertShown(Context context, SFeaturedCampaign fCampaign) {
		String key = CAPPING_RULE_1_KEY + fCampaign.getId();
		int value = getCappingPreferenceFor(context, key);
		value++;
		updateCappingPreferenceFor(context, key, value);
	}
	
	//Capping rule 2
	private static int getNumberOfTimesFeaturedAlertShownToday(Context context, SFeaturedCampaign fCampaign) {
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		// For id 7 the key is the prefix, then today's date as year-month-day, then 7, with no
		// separator between the date and the id.
		String key = CAPPING_RULE_2_KEY +  dateStr + fCampaign.getId();
		int value = getCappingPreferenceFor(context, key);
		return value; 
	}
	
	private static void incrementNumberOfTimesFeaturedAlertShownToday(Context context, SFeaturedCampaign fCampaign) {
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		String key = CAPPING_RULE_2_KEY + dateStr + fCampaign.getId();
		int value = getCappingPreferenceFor(context, key);
		value++;
		updateCappingPreferenceFor(context, key, value);
	}
	
	// Capping rule 3
	private static int getNumberOfTimesFeaturedAlertShownToday(Context context) {
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		// One counter per calendar day covers all alerts; the day comes from the current device
		// time.
		String key = CAPPING_RULE_3_KEY + dateStr;
		int value = getCappingPreferenceFor(context, key);
		return value; 
	}
	
	private static void incrementNumberOfTimesFeaturedAlertShownToday(Context context) {
		String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
		String key = CAPPING_RULE_3_KEY + dateStr;
		int value = getCappingPreferenceFor(context, key);
		value++;
		updateCappingPreferenceFor(context, key, value);
	}

	/**
	 * These counts are kept by the client manager, apart from the capping preferences in this
	 * class. A null featured campaign is skipped, so a fallback campaign counts only against the
	 * campaign cap.
	 */
	private static void incrementNumberOfTimesAlertShown(Context context, SFeaturedCampaign fCampaign, SCampaign campaign) {
        if(fCampaign != null)
            SClientManager.getInstance().incrementFeaturedCampaignCapCount(context, fCampaign.getId());

        if(campaign != null)
            SClientManager.getInstance().incrementCampaignCapCount(context, campaign.getId());
    }
	

    private static void setInside(Context context, Integer locationId) {
        // Ids null and 0 are ignored, and isInside reports false for them, so such an id never
        // blocks an alert.
        if(locationId == null || locationId == 0)
            return;
        SharedPreferences settings = context.getSharedPreferences(LOCATION_INSIDE_STATS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Formatting to the hour makes the flag lapse by changing the key: a flag set late in one
        // hour is not read in the next.
        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd HH");
        String key = String.format(INSIDE_KEY_FORMAT, locationId, dateStr);
        editor.putBoolean(key, true);
        editor.commit();
    }

    private static void setOutside(Context context, Integer locationId) {
        if(locationId == null || locationId == 0)
            return;
        SharedPreferences settings = context.getSharedPreferences(LOCATION_INSIDE_STATS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd HH");
        String key = String.format(INSIDE_KEY_FORMAT, locationId, dateStr);
        // Writes false instead of removing the key; isInside reads false either way.
        editor.putBoolean(key, false);
        editor.commit();
    }

    private static boolean isInside(Context context, Integer locationId) {
        if(locationId == null || locationId == 0)
            return false;
        SharedPreferences settings = context.getSharedPreferences(LOCATION_INSIDE_STATS_PREF, Context.MODE_PRIVATE);
        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd HH");
        String key = String.format(INSIDE_KEY_FORMAT, locationId, dateStr);
        // An absent key reads as false, so a location counts as inside only if setInside ran for
        // it during the current hour.
        return  settings.getBoolean(key, false);
    }
}
