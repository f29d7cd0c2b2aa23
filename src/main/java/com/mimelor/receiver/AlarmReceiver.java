/*
 * Schedules and handles alarm broadcasts for coupon-expiry reminders, a repeating location
 * monitoring restart, interactive notification actions and delayed BLE service starts. Each
 * scheduler puts an alarm-type string under ALARM_TYPE_KEY in the intent extras and registers a
 * PendingIntent keyed by an alarm id, and onReceive dispatches on that string. For coupon expiry,
 * a config list chooses one reminder offset before the coupon's end and sets one alarm whose id is
 * the coupon id. When it fires, handleCouponExpiry shows the notification and then reschedules the
 * same coupon, so reminders chain one alarm at a time toward expiry.
 */
package com.mimelor.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.device.DeviceUtility;
import com.mimelor.ibeacon.service.SBeaconService;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;

public class AlarmReceiver extends BroadcastReceiver{
	static final String TAG = "AlarmReceiver";
	static final String ALARM_TYPE_KEY = "ALARM_TYPE_KEY";
	static final String ALARM_TYPE_COUPON_EXPIRY = "ALARM_TYPE_COUPON_EXPIRY";
	static final String ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK = "ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK";
	static final String ALARM_TYPE_INTERACTIVE_NOTIFICATION = "INTERACTIVE_NOTIFICATION";
	static final String ALARM_TYPE_BLE_SERVICE = "BLE_SERVICE";
	static final String COUPON_ID_KEY = "COUPON_ID";
	static final long REPEATING_ALARM_LOCATION_CHECK_TIMEINTERVAL = 1000 * 60 * 15; //15minutes
	static final int REPEATING_ALARM_LOCATION_CHECK_ALARAM_ID = 10;
	static final int BLE_SERVICE_ALARM_ID = 20;
	static final long MILI_SEC_IN_A_WEEK = 1000*60*60*24*7;
	static final long MILI_SEC_IN_A_DAY = 1000*60*60*24*1;
	static final long MILI_SEC_IN_AN_HOUR = 1000*60*60*1;
	static final String COUPON_EXPIRY_NOTIFICATIONS_CONFIGS_KEY = "EXPIRY_NOTIFICATIONS_CONFIGS";
	/**
	 * Used when the server default is missing or empty. Each entry applies to coupons whose
	 * lifetime from download to expiry is longer than noOfDays, and lists offsets in seconds
	 * before expiry: 86400 is one day, 172800 two days, 7200 two hours, and 0.08333333 days is
	 * about two hours.
	 */
	static final String DEFAULT_COUPON_EXPIRY_CONFIGS_JSON = "" +
			"[" +
			"{\"noOfDays\":7,\"expiryNotifTimeIntervalsInSecs\":[86400,172800]}, " +
			"{\"noOfDays\":2,\"expiryNotifTimeIntervalsInSecs\":[7200,86400]}," +
			"{\"noOfDays\":0.08333333,\"expiryNotifTimeIntervalsInSecs\":[7200]}" +
	"]";
	static final String COUPON_EXPIRY_MSG_KEY = "COUPON_EXPIRY_MSG";
	
	/**
	 * Gson parses the config JSON into this type; its public fields are named as the JSON keys.
	 */
	private static class ExpiryNotificationConfig{
		public Float noOfDays;
		public Long[] expiryNotifTimeIntervalsInSecs;
	}
	
	/**
	 * Its three triple-asterisk placeholders are replaced in getExpiryMessage; a server template
	 * of five characters or fewer falls back to this one.
	 */
	static final String DEFAULT_COUPON_EXPIRY_MSG = "***campaign_name*** from ***merchant_name*** will expire in ***expire_time***. Visit the store to redeem.";
	
	/**
	 * A missing or unknown alarm type does nothing, and any exception is printed rather than
	 * rethrown.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Alarm onReceive");
		try {
			String alarmType = intent.getStringExtra(ALARM_TYPE_KEY);
			if (alarmType!=null && alarmType.equals(ALARM_TYPE_COUPON_EXPIRY)){
				handleCouponExpiry(context, intent);
			} else if (alarmType!=null && alarmType.equals(ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK)){
				Log.d(TAG, "repeating alaram receiver");
				SClientManager.getInstance().startMonitoring(context);
			} else if (alarmType!=null && alarmType.equals(ALARM_TYPE_INTERACTIVE_NOTIFICATION)){
				Log.d(TAG, "alaram receiver interactive notification");
				handleInteractiveNotification(context, intent);
			} else if(alarmType!=null && alarmType.equals(ALARM_TYPE_BLE_SERVICE)){
				SBeaconService.startService(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An intentType of 0, or none at all, does nothing. Any other value cancels the notification
	 * with notificationId, except when a type 1 download is wanted and the user is not signed in,
	 * which returns first and leaves the notification shown.
	 */
	private void handleInteractiveNotification(final Context context, Intent intent) {
    	int intentType = intent.getIntExtra("intentType", 0);
		int notificationId = intent.getIntExtra("notificationId", 0);
		if (intentType != 0) {
			// intent type 1 downloads the coupon before the notification is cleared
			if (intentType == 1) {
				String type = intent.getStringExtra("type");
				String idstr = intent.getStringExtra("id");
				
				// An unparsable or missing id leaves 0, which skips the download; the type check
				// runs only when the id is positive.
				int id = 0;
				try {
					id = Integer.parseInt(idstr);
				} catch (Exception e) {
					
				}
				if (id > 0 && type.equals("c")) {
					if (!SClientManager.getInstance().isSignedIn(context)) { //not signed in, do nothing
						return;
					}
					SClientManager.getInstance().requestCreateCouponSynchronously(context, id, null, new SRequest.AsyncTaskListner() {
						@Override
						public void onStartRequest() {}
						@Override
						public void onCompleteRequest(SRequest.Response response) {
							Log.d(TAG, "Download complete");
						}
					});
				}
			}
			//clear the notification
			NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null != notificationManager) {
				notificationManager.cancel(notificationId);
			}
		}
	}

	/**
	 * The checks run in order, and each failed one returns early. The finally block still runs
	 * then, so the coupon is rescheduled whenever the intent carries a coupon id, even for a
	 * signed-out user or another user's alarm.
	 */
	private void handleCouponExpiry(final Context context, Intent intent) {
		try {
			if (!SClientManager.getInstance().isSignedIn(context)) { //not signed in, do nothing
				return;
			}
			
			int userid = intent.getIntExtra("userid", -1);
			// -1 means the alarm carried no user id, so it is accepted for whoever is signed in.
			if (userid != -1 && SClientManager.getInstance().getUserId(context) !=userid) { // alaram was not for this user.
				return;
			}
			
			if (!SClientManager.getInstance().isPreferenceEnable(context, SUser.Preference.COUPON_EXPIRY)) {
				return; // coupon expiry is not enabled
			}
			
			int couponId = -1;
			if (intent.hasExtra(COUPON_ID_KEY)) {
				couponId = intent.getIntExtra(COUPON_ID_KEY, -1);
			}
			
			if (couponId == -1) {
				return;
			}
			
			SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
			if (coupon == null) {
				return;
			}
			
			SCoupon.CouponStatus status = coupon.getStatus();		
			if (status != SCoupon.CouponStatus.NEW) {
				return;
			}
			
			SCampaign campaign = SClientManager.getInstance().getCampaignById(context, coupon.getCampaignId());
			if (campaign == null) {
				return;
			}
			
			// Example: a coupon ending in 3 days is shown. One ending in 8 days, or already past,
			// shows nothing but is still rescheduled below.
			long curTime = new Date().getTime();
			long couponEndTime = coupon.getCouponExpirationTime().getTime();
			long remainingTime = couponEndTime - curTime;
			if (remainingTime > 0 && remainingTime < MILI_SEC_IN_A_WEEK) { //only notify if coupon is still valid and expires within a week
				// Uses the message prepared when the alarm was set; the built-in text is only for
				// alarms without one.
				String message = intent.getStringExtra("expiryMsg");
				if (message == null) {
					SMerchant merchant = SClientManager.getInstance().getMerchantById(context, campaign.getMerchantId());
					message = campaign.getName() + 
							" from " + merchant.getName() + " will expire soon. Visit the store to redeem.";
				}
				Bundle b = intent.getExtras();
				DeviceUtility.showNotification(context, Utility.getAppName(context), message, b, false, false);
			}
		} catch (Exception e) {
			
		} finally {
			// always reschedule the next expiry check
			try {
				if (intent!=null) {
					int couponId = intent.getIntExtra(COUPON_ID_KEY, -1);
					if (couponId != -1) { 
						scheduleCouponExpiryNotification(context, Integer.valueOf(couponId));
					}
				}
			} catch (Exception e2){}
		}
	}
	
	/**
	 * Sets a one-shot RTC_WAKEUP alarm at an absolute wall-clock time. Failures, including a
	 * missing AlarmManager, are swallowed, so callers get no sign that the alarm was not set.
	 */
	private static void createScheduledNotification(Context context, long timeInMillis, Bundle parms, int alaramId) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    	int id = alaramId;
	    	Intent intent = new Intent(context, AlarmReceiver.class);
	    	if (parms!=null) {
	    		intent.putExtras(parms);
	    		intent.setAction(parms.getString(ALARM_TYPE_KEY));
	    	}
	    	// The request code is the alarm id, and FLAG_UPDATE_CURRENT overwrites the extras of a
	    	// matching intent, so scheduling again under the same id replaces the earlier alarm.
	    	// The alarm type is set as the action, so coupon ids do not clash with the fixed ids 10, 20 and 21.
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
		} catch (Exception e) {
			
		}
		
	}
	
	private static void cancelScheduledNotification(Context context, int alaramId) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    	int id = alaramId;
	    	Intent intent = new Intent(context, AlarmReceiver.class);
	    	intent.setAction(ALARM_TYPE_COUPON_EXPIRY);
	    	// PendingIntent matching ignores extras, so this intent with the coupon action finds the
	    	// coupon alarm created with the same id whatever its bundle held.
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        alarmManager.cancel(pendingIntent);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Prefers the server default, then the built-in JSON. Returns null if parsing fails, which
	 * makes the later sort throw and leaves the coupon with no reminder.
	 */
	private static ExpiryNotificationConfig[] getExpiryNotificationConfigs(Context context) {
		String configsJson = SClientManager.getInstance().getServerDefault(context, COUPON_EXPIRY_NOTIFICATIONS_CONFIGS_KEY);
		if (configsJson == null || configsJson.length() == 0) {
			configsJson = DEFAULT_COUPON_EXPIRY_CONFIGS_JSON;
		}
		ExpiryNotificationConfig[] configs = null;
		try { 
			Gson gson = new Gson();
			configs = gson.fromJson(configsJson, ExpiryNotificationConfig[].class);
		} catch (Exception e) {
			
		}
		return configs;
	}
	
	/**
	 * The pattern is a regex, so callers escape the asterisks. quoteReplacement keeps dollar signs
	 * or backslashes in names literal, and a null replacement becomes an empty string.
	 */
	private static String replaceAllPatren(String string, String patren, String replacement) {
		try{
			string = string.replaceAll(patren, Matcher.quoteReplacement(replacement==null?"":replacement));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * Returns null when campaign is null. The merchant is looked up if not passed, and a missing
	 * one gives an empty name. Whole days are used when the offset is at least a day, else whole
	 * hours: 172800 s gives 2 days, 86400 s gives 1 day, and 7200 s gives 0 days and then 2 hours.
	 */
	private static String getExpiryMessage(Context c, SCampaign campaign, SMerchant merchant, long expiryTimeIntervalInSec) {
		if (campaign == null) {
			return null;
		}
		if (merchant == null) {
			merchant = SClientManager.getInstance().getMerchantById(c, campaign.getMerchantId());
		}
		String expiryMsg = SClientManager.getInstance().getServerDefault(c, COUPON_EXPIRY_MSG_KEY);
		if (expiryMsg == null || expiryMsg.length() <= 5 ) {
			expiryMsg = DEFAULT_COUPON_EXPIRY_MSG;
		}
		String msg = new String(expiryMsg);
		String k = "\\*\\*\\*campaign_name\\*\\*\\*" , v = campaign.getName();
		msg= replaceAllPatren(msg, k, v);
		k = "\\*\\*\\*merchant_name\\*\\*\\*" ; v = merchant!=null?merchant.getName():"";
		msg= replaceAllPatren(msg, k, v);
		String expiringTimeStr = null;
		int days = (int)(1000L*expiryTimeIntervalInSec/MILI_SEC_IN_A_DAY);
		if (days > 0){
			if (days > 1) {
				expiringTimeStr = days + " days";
			} else {
				expiringTimeStr = days + " day";
			}	
		} else {
			int hours = (int)(1000L*expiryTimeIntervalInSec/MILI_SEC_IN_AN_HOUR);
			if (hours > 1) {
				expiringTimeStr = hours + " hours";
			} else {
				expiringTimeStr = hours + " hour";
			}
		}
		k = "\\*\\*\\*expire_time\\*\\*\\*" ; v = expiringTimeStr;
		msg= replaceAllPatren(msg, k, v);
		return msg;
	}
	
	/**
	 * Reads the configs on every call; the list overload reads them once and shares one array
	 * across its coupons.
	 */
	public static void scheduleCouponExpiryNotification(Context context, SCoupon coupon) {
		ExpiryNotificationConfig[] configs = getExpiryNotificationConfigs(context);
		scheduleCouponExpiryNotification(context, coupon, configs);
	}
	
	public static void scheduleCouponExpiryNotification(Context context, ArrayList<SCoupon> coupons) {
		if (coupons!=null && coupons.size()!=0) {
			ExpiryNotificationConfig[] configs = getExpiryNotificationConfigs(context);
			for(SCoupon coupon : coupons) {
				scheduleCouponExpiryNotification(context, coupon, configs);
			}
		}
	}
	
	/**
	 * Always cancels the coupon's current alarm first, so a coupon that is no longer new or has
	 * expired ends with none. Any later exception, such as from a null config array, is swallowed
	 * after that cancel.
	 */
	private static void scheduleCouponExpiryNotification(Context context, SCoupon coupon, ExpiryNotificationConfig[] configs) {
		try {
			cancelScheduledCouponExpiryNotification(context, coupon);
				
			if (coupon.getStatus() != SCoupon.CouponStatus.NEW) { //coupon is not new
				Log.d(TAG, "coupon status not new");
				return;
			}
			
			SCampaign campaign = SClientManager.getInstance().getCampaignById(context, coupon.getCampaignId());
			if (coupon.isCouponExpired()) { // coupon is already expired
				Log.d(TAG, "coupon is already expired");
				return;
			}
			
			// Without a download time, the lifetime is measured from now.
			Date downloadedDate = coupon.getDownloadedTime();
			if (downloadedDate == null) {
				downloadedDate = new Date();
			}
			long couponDownloadTime = downloadedDate.getTime();

			long couponExpirationTime = coupon.getCouponExpirationTime().getTime();
			long currentTime = new Date().getTime();
			// timeToExpireInSec is the time left. diffInMilliSec is the whole lifetime from
			// download, and it picks the config window.
			long timeToExpireInSec = (couponExpirationTime - currentTime)/1000;
			long diffInMilliSec = couponExpirationTime - couponDownloadTime; 
			
			if (diffInMilliSec<0 || timeToExpireInSec < 0) { //looks like already expired, nothing to schedule
				Log.d(TAG, "Looks like already expired");
				return;
			}		
			
			// The largest noOfDays comes first, so the widest window the lifetime exceeds is tried
			// first; the sort changes the array in place.
			Arrays.sort(configs, new Comparator<ExpiryNotificationConfig>() {
				@Override
				public int compare(ExpiryNotificationConfig lhs, ExpiryNotificationConfig rhs) {
					return rhs.noOfDays.compareTo(lhs.noOfDays);
				}
			});
		
			// Example with the defaults: a lifetime of 10 days with 5 days left. The 7-day config
			// applies, and 172800 fits in 432000 s, so the alarm is set 2 days before expiry. When
			// it fires, under 172800 s remain, so 86400 is taken next. After that, only the 2-day
			// config's 7200 fits, and after the 2-hour alarm nothing fits and the chain ends.
			for (ExpiryNotificationConfig config : configs) {
				// A coupon whose lifetime is not longer than noOfDays skips this config; a 3-day
				// coupon skips the 7-day entry and starts at the 2-day one.
				if (diffInMilliSec <= (config.noOfDays * MILI_SEC_IN_A_DAY)) {//current coupon will not fit in the time window, continue
					continue; 
				}
				if (config.expiryNotifTimeIntervalsInSecs == null) {  // no expiryNotificationTimeIntervals, skip
					continue;
				}
				boolean notificaitonAdded = false;
				SMerchant merchant = campaign != null ? SClientManager.getInstance().getMerchantById(context, campaign.getMerchantId()) : null;
				Arrays.sort(config.expiryNotifTimeIntervalsInSecs, Collections.reverseOrder());
				for(long expiryTimeIntervalInSec : config.expiryNotifTimeIntervalsInSecs) {
					// Takes the largest offset not exceeding the time left; if none fits, the next
					// config is tried.
					if (timeToExpireInSec >= expiryTimeIntervalInSec) {
						String expiryMsg = getExpiryMessage(context, campaign, merchant, expiryTimeIntervalInSec);
						scheduleCouponExpiryNotification(context, coupon, expiryTimeIntervalInSec*1000, expiryMsg);
						notificaitonAdded = true;
						break;
					}
				}
				if (notificaitonAdded) {
					break;
				}
			}
		} catch (Exception etemp) {
			
		}
	}

	/**
	 * The fire time is the expiry minus the offset, and nothing is set unless that time is still
	 * in the future. The alarm id is the coupon id, so a new reminder for a coupon replaces its
	 * earlier one.
	 */
	private static void scheduleCouponExpiryNotification(Context context, SCoupon coupon,
			long timeIntervalBeforeExpireInMiliseconds, String message) {
		try {
			long curTime = new Date().getTime();
			long couponEndTime = coupon.getCouponExpirationTime().getTime();
			couponEndTime = couponEndTime - timeIntervalBeforeExpireInMiliseconds;
			if (couponEndTime > curTime) {
				Bundle b = new Bundle();
				b.putInt(COUPON_ID_KEY, coupon.getId());
				// The id is stored both as an int for this receiver and as a string under id with
				// a type, next to the message shown when the alarm fires.
				b.putString("id", "" + coupon.getId());
				b.putString("type", "coupon");
				b.putString("expiryMsg", message);
				b.putString(ALARM_TYPE_KEY, ALARM_TYPE_COUPON_EXPIRY);
				b.putInt("userid", SClientManager.getInstance().getUserId(context)); //this will be used for ignoring alarams from different users
				createScheduledNotification(context, couponEndTime, b, coupon.getId());
				Log.d(TAG,  "expiry notification added for couponId = " + coupon.getId() + " fireDate = " + new Date(couponEndTime).toString());
			}
		} catch (Exception e) {}
	}
	
	public static void cancelScheduledCouponExpiryNotification(Context context, SCoupon coupon) {
		try {
			cancelScheduledNotification(context, coupon.getId());
		} catch (Exception etemp) {
			
		}
	}
	
	public static void scheduleCouponExpiryNotification(Context context, Integer couponId) {
		try {
			SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
			scheduleCouponExpiryNotification(context, coupon);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Loads the coupon only to get its id for the cancel; a missing coupon cancels nothing.
	 */
	public static void cancelScheduledCouponExpiryNotification(Context context, Integer couponId) {
		try {
			SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
			cancelScheduledCouponExpiryNotification(context, coupon);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The first fire is one interval from now, then every interval after that. With the same id,
	 * FLAG_UPDATE_CURRENT replaces an earlier repeating alarm.
	 */
	static void scheduledRepeatingAlarm(Context context, long repeatTimeInMillis, Bundle parms, int alaramId) {
		try {
			long timeInMillis = new Date().getTime() + repeatTimeInMillis;
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	    	int id = alaramId;
	    	Intent intent = new Intent(context, AlarmReceiver.class);
	    	if (parms!=null) {
	    		intent.putExtras(parms);
	    	}
	    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, repeatTimeInMillis, pendingIntent);
		} catch (Exception e) {
			
		}
		
	}
	
	public static void scheduleRepeatingAlaramForLocationServiceRestart(Context context) {
		try {
			Bundle b = new Bundle();
			b.putString(ALARM_TYPE_KEY, ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK);
			scheduledRepeatingAlarm(context, REPEATING_ALARM_LOCATION_CHECK_TIMEINTERVAL, b, REPEATING_ALARM_LOCATION_CHECK_ALARAM_ID);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Two one-shot alarms, 5 and 30 seconds from now, each start the BLE service. They use ids 20
	 * and 21 because a shared id would let the second replace the first.
	 */
	public static void startBLEService(Context context){
		try
		{
			Bundle b = new Bundle();
			b.putString(ALARM_TYPE_KEY,ALARM_TYPE_BLE_SERVICE);
			long currentTime = new Date().getTime();
			long firstRestart = currentTime + 5000;
			long secondRestart = currentTime + 30000;
			createScheduledNotification(context, firstRestart, b, BLE_SERVICE_ALARM_ID);
			createScheduledNotification(context, secondRestart, b, BLE_SERVICE_ALARM_ID +1);			
		}catch(Exception e ){
			
		}
	}
}
