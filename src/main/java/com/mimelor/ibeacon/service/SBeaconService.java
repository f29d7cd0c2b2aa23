/*
 * Downloads a JSON beacon configuration from the URL in the "beacon_configs_url" string resource
 * each time the service receives a start command, and parses it with Gson into BeaconConfigs. A
 * successful parse is saved to preferences as the raw JSON and kept in the static s_beaconConfigs
 * field. If the download or parse fails, the cached configuration is used instead. The service
 * then asks IBeaconService to stop monitoring and to start monitoring a region for each valid
 * beacon. When a region is entered, performActionForEnterRegion looks up that region's action in
 * the same cached configuration and shows a campaign, event, merchant or plain-message
 * notification.
 */
package com.mimelor.ibeacon.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;
import com.mimelor.ibeacon.IBeaconManager;
import com.mimelor.ibeacon.Region;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SMerchant;
import com.mimelor.receiver.AlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SBeaconService extends Service {
	
	//-------------------------------------------------------------------------------
	// Constants
	//-------------------------------------------------------------------------------
	
	final static String s_preferenceName = "beacon_configs_pref";
	final static String s_preferenceConfigKey = "beacon_configs_key";
	final static String TAG = "SBeaconService";
			
	/**
	 * Local broadcast action that mReceiver is registered for in onCreate.
	 */
	public static final String BROADCAST_RECEIVER_NAME = "BEACON_BROADCAST_RECEIVER_NAME";

	public static final String TEST_BEACON_REGION_IDENTIFIER = "testregion";
	
	
	//-------------------------------------------------------------------------------
	// Classes
	//-------------------------------------------------------------------------------
	
	class BeaconAction {
		/**
		 * Selects how performActionForEnterRegion reacts: "campaign", "event" and "merchant"
		 * expect info to hold a non-zero integer id, "message" uses info as the notification text,
		 * and any other type does nothing.
		 */
		public String type;
		public String info;
	}
	

	/**
	 * Object that Gson fills from the downloaded JSON; the keys of actions are matched against a
	 * region's unique id, which is taken from BeaconInfo.identifier.
	 */
	class BeaconConfigs {
		
		//-------------------------------------------------------------------------------
		// Properties
		//-------------------------------------------------------------------------------		
		
		ArrayList<BeaconInfo> beacons;
		HashMap<String, BeaconAction> actions;
		
		//-------------------------------------------------------------------------------
		// Class Methods
		//-------------------------------------------------------------------------------
		
		public BeaconAction actionForBeaconIdentifier(String identifier) {
			// A null map, for example when the JSON has no actions field, gives null instead of
			// throwing.
			if (identifier == null || actions == null)
				return null;
			
			return actions.get(identifier);			
		}		
	}
	
	class BeaconInfo {
		public String identifier;
		public String udid;
		public int major;
		public int minor;
		public Double power;
		public boolean enabled;
		
		public boolean isValid() {
			// A beacon counts only if it is enabled, has a non-empty identifier and udid, and has
			// major and minor both above zero; for example, major 1 with minor 0 is rejected. A
			// valid beacon with power -59.0 has its power cleared to null.
			boolean isValid = enabled && identifier != null && identifier.length() > 0 && udid != null && udid.length() > 0 && major > 0 && minor > 0;
			// a non-positive power on a valid beacon is treated as unset
			if (isValid && power != null && power <= 0)
				power = null;
			return isValid;
		}		
	}
	
	
	//-------------------------------------------------------------------------------
	// Properties
	//-------------------------------------------------------------------------------
	
	static BeaconConfigs s_beaconConfigs = null;
	/**
	 * Holds the running download, so the next onStartCommand can cancel it; it is reset to null
	 * once a result has been applied.
	 */
	UpdateBeaconConfigsTask mUpdateBeaconConfigsTask;
	
	
	
	/**
	 * Receives local broadcasts for BROADCAST_RECEIVER_NAME and only logs them.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	System.out.println("mReceiver: onReceive");
        	
       }

       
	};
	
	//-------------------------------------------------------------------------------
	// Service Methods
	//-------------------------------------------------------------------------------
	
    @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
		
	
	/**
	 * A null context is logged and ignored; otherwise the restart is handed to
	 * AlarmReceiver.startBLEService.
	 */
	public static void scheduleRestartBeaconService(Context context){
		
		Log.d(TAG, "scheduleRestartBeaconService");
		if(context == null){
			Log.d(TAG, "scheduleRestartBeaconService: context is null");
			return;
		}
		Bundle extras = new Bundle(1);
		extras.putBoolean(TAG, true);
		AlarmReceiver.startBLEService(context);
	}
	
	public static void startService(Context c){
		// ok no BLE (bluetooth ) before 4.3
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			Intent bsintent = new Intent(c, SBeaconService.class);
			c.startService(bsintent);
			Log.d(TAG, "starting beacon service");
		}
		else
			Log.d(TAG, "beacon service is only available form Android API 18 and above");
	}
	
	/**
	 * Shows a dialog asking to enable bluetooth when it is not available.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void verifyBluetooth(Context c) {

		try {
				// The dialog appears only when checkAvailability reports false, and c must be able
				// to show a dialog, such as an Activity. Any RuntimeException from the check or
				// from the dialog is swallowed, so this method returns normally.
				if (!com.mimelor.ibeacon.IBeaconManager.getInstanceForApplication(c).checkAvailability()) { 
					AlertDialog.Builder builder = new AlertDialog.Builder(
							c);
					builder.setTitle("Bluetooth not enabled");
					builder.setMessage("Please enable bluetooth in settings.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					builder.show();
				}

		} catch (RuntimeException e) {

		}

	}
	
	 
		
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A cancelled task skips onPostExecute, so only the newest download ever updates the
		// monitored regions.
		if (mUpdateBeaconConfigsTask != null)
			mUpdateBeaconConfigsTask.cancel(true);
		
		mUpdateBeaconConfigsTask = new UpdateBeaconConfigsTask();
		
		//
		// Start Task
		//
		if (android.os.Build.VERSION.SDK_INT >= 11)
			mUpdateBeaconConfigsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
		else
			mUpdateBeaconConfigsTask.execute(new Void[]{null});
		
		
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, which starts a fresh download.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Runs on the main thread from onPostExecute. configs may be the fresh download, the cached
	 * copy, or null when neither exists.
	 */
	void onFinishUpdateBeaconConfigs(BeaconConfigs configs) {
		
		System.out.println("onFinishUpdateBeaconConfigs");
		
		
		// stop montoring (as needed) all beacons
		stopMonitoringAllBeacons();
		
		
		// no beacons
		if (configs == null || configs.beacons == null) {
			return;
		}		
		
		// Invalid beacons are skipped, and an exception for one region is swallowed so the
		// remaining beacons are still registered.
		for (BeaconInfo beaconInfo : configs.beacons) {
			if (beaconInfo.isValid()) {
				try {
					Region region = new Region(beaconInfo.identifier, beaconInfo.udid, beaconInfo.major, beaconInfo.minor, beaconInfo.power);
					startMonitoringBeaconsInRegion(region);					
				} catch (RemoteException e) {
				} catch (Exception e) {					
				}	
			}
		}
	}
	
	/**
	 * Returns the response body as a String, or null on any failure; onPostExecute turns that into
	 * a configuration.
	 */
	class UpdateBeaconConfigsTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... parms) {
			
			// Create HTTP Client
			HttpClient httpclient = new DefaultHttpClient();

			
			// download beacon configs
			String responseString = null;
			try {
				
				HttpGet httpget = new HttpGet(Utility.getStringResourceByName(SBeaconService.this, "beacon_configs_url"));
				HttpResponse response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				
				// The body is decoded with the platform default charset. Any status other than 200
				// closes the content stream and raises an IOException, which is caught below.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else{
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
				
			} catch (ClientProtocolException e) {
				responseString = null;
			} catch (IOException e) {
				responseString = null;
			} catch (Exception e) {
				responseString = null;
			}
			
			return responseString;

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, and does nothing for a task that onStartCommand has
			// cancelled.
			if (!isCancelled()) {
				
				BeaconConfigs newBeaconConfigs = null;
				
				if (result != null) {
					// parse data....
					try {
						Gson g = new Gson();
						newBeaconConfigs = g.fromJson(result, BeaconConfigs.class);	
					} catch (Exception e) {					
					}					
				}

				// The JSON is stored only when Gson produced an object, so the cache is never
				// replaced by text that failed to parse.
				if (newBeaconConfigs != null) {
					// cache configs
					Utility.savePreference(SBeaconService.this, s_preferenceName, s_preferenceConfigKey, result);
					// update the cache
					s_beaconConfigs = newBeaconConfigs;					
				} else
					newBeaconConfigs = getCashedBeaconsConfig(SBeaconService.this);
				
				onFinishUpdateBeaconConfigs(newBeaconConfigs);
				
				mUpdateBeaconConfigsTask = null;
			}
		}
	}
	
	/**
	 * Sends IBeaconService a start intent whose "what" extra is 7 and which carries no region
	 * data.
	 */
	public void stopMonitoringAllBeacons() {
		Intent intent = new Intent(this, IBeaconService.class);
		intent.putExtra("what", 7);
		startService(intent);
	}


	/**
	 * Wraps the region in RegionData inside StartRMData, and sends it to IBeaconService with
	 * "what" set to 4.
	 */
	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		StartRMData dataObject = new StartRMData(new RegionData(region), "com.mimelor.services.BEACON_BROADCAST_RECEIVER_NAME", 5000l, 5000l, true);
		Intent intent = new Intent(this, IBeaconService.class);
		intent.putExtra("StartRMData", dataObject);
		intent.putExtra("what", 4);
		startService(intent);
	}
    
    /**
     * Same form as the monitoring request, but with 0 as the second interval and "what" set to 2.
     */
    public static void startRangingBeaconsInRegion(Context context, Region region) throws RemoteException {
    	StartRMData dataObject = new StartRMData(new RegionData(region), "com.mimelor.services.BEACON_BROADCAST_RECEIVER_NAME", 5000l, 0l, true);
 		Intent intent = new Intent(context, IBeaconService.class);
 		intent.putExtra("StartRMData", dataObject);
 		intent.putExtra("what", 2);
 		context.startService(intent);
 	}

    /**
     * Same StartRMData values as the monitoring request, sent with "what" set to 3.
     */
    public static void stopRangingBeaconsInRegion(Context context, Region region) throws RemoteException {
    	StartRMData dataObject = new StartRMData(new RegionData(region), "com.mimelor.services.BEACON_BROADCAST_RECEIVER_NAME", 5000l, 5000l, true);
    	Intent intent = new Intent(context, IBeaconService.class);
    	intent.putExtra("StartRMData", dataObject);
    	intent.putExtra("what", 3);
    	context.startService(intent);
    }
    
    private String callbackPackageName(Context context) {    	
		return BROADCAST_RECEIVER_NAME;
	}
	
    @Override
    public void onCreate() {
        
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(BROADCAST_RECEIVER_NAME));
        
        super.onCreate();
    }
    	
    
    @Override
    public void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    	super.onDestroy();
    }
    
		
    /**
     * The static copy wins if present. Otherwise the stored JSON is parsed, and a null or missing
     * preference yields null from Gson.
     */
    static BeaconConfigs getCashedBeaconsConfig(Context c) {
    	
    	if (s_beaconConfigs != null)
    		return s_beaconConfigs;
    	
        String json = Utility.getPreference(c, s_preferenceName, s_preferenceConfigKey);
        
        try{
	        // return cache data
	        Gson g = new Gson(); 	// cache this at some point
	        s_beaconConfigs = g.fromJson(json, BeaconConfigs.class);
        } catch(Exception e) {
        	s_beaconConfigs = null;
        }
	        
        return s_beaconConfigs;    	
    }
    
	/**
	 * Every missing piece (region id, configuration, action, type or info) ends the call with only
	 * a log line and no notification.
	 */
	public static void performActionForEnterRegion(Context c, Region region) {
		
		if (region == null || region.getUniqueId() == null) {
			Log.d(TAG, "region or region.getUniqueId is null");
			return;
		} 

		// look up the action configured for the region
		BeaconConfigs configs = getCashedBeaconsConfig(c);
		if (configs == null || configs.actions == null) {
			Log.d(TAG, "configs or configs.actions is null");
			return;
		}
		
		BeaconAction action = configs.actions.get(region.getUniqueId());
		if (action == null) {
			Log.d(TAG, "no action found for region");
			return;
		}
		
		if (action.type == null || action.info == null) {
			Log.d(TAG, "action.type or action.info is null");
			return;
		}
		
		
		if (action.type.equals("campaign")) {
			
			
			// The id stays 0 when info does not parse, so "12" gives 12, while "abc" or "0" are
			// rejected by the check below.
			int id = 0;			
			try {
				id = Integer.parseInt(action.info);
			} catch (Exception e) {
			}
			
			if (id == 0) {
				Log.d(TAG, "invalid action info for action of type 'campaing'");
				return;									
			}
			
			SCampaign campaign = SClientManager.getInstance().getCampaignById(c, id);
			if (campaign == null) {
				Log.d(TAG, "campaign not found");
				return;
			}
			
			fireNotification(c, campaign);

		} else if (action.type.equals("event")) {
			
			int id = 0;

			try {
				id = Integer.parseInt(action.info);
			} catch (Exception e) {
			}
			
			if (id == 0) {
				Log.d(TAG, "invalid action info for action of type 'event'");
				return;									
			}
			
			SEvent event = SClientManager.getInstance().getEventCampaignById(c, id);
			if (event == null) {
				Log.d(TAG, "event not found");
				return;
			}
			
			fireNotification(c, event);

		} else if (action.type.equals("merchant")) {
			
			int id = 0;

			try {
				id = Integer.parseInt(action.info);
			} catch (Exception e) {
			}
			
			if (id == 0) {
				Log.d(TAG, "invalid action info for action of type 'merchant'");
				return;									
			}

			ArrayList<SCampaign> temp = SClientManager.getInstance().getCampaignsBy(c, id);
			if (temp == null || temp.size() == 0) {
				Log.d(TAG, "no campaigns found for that merchant");
				return;
			}
			
			// only display one campaign from that merchant, chosen at random
			Random randomGenerator = new Random(); // Construct a new Random number generator
			int randomInt = randomGenerator.nextInt(temp.size()); // Get a random number
			SCampaign campaign = temp.get(randomInt);
			
			fireNotification(c, campaign);
			
		} else if (action.type.equals("message")) {
			
			// For "message", info is shown as the text directly, without any id parsing or lookup.
			DeviceUtility.showNotification(c, Utility.getAppName(c), action.info, null, true, true);
		}
		
	}
	
	/**
	 * The notification bundle carries the campaign id as a string, with type "c" for campaign.
	 */
	static void fireNotification(Context c, SCampaign campaign) {

		// fire notification...
		SMerchant merchant = SClientManager.getInstance().getMerchantById(c, campaign.getMerchantId());
		
		String msg;
		// Without a named merchant the text is just the campaign name; otherwise it is, for
		// example, "Sale at Shop".
		if (merchant == null || merchant.getName() == null)
			msg = campaign.getName();
		else 
			msg = campaign.getName() + " at " + merchant.getName();
		
		Bundle b = new Bundle();
		b.putString("id", "" + campaign.getId());
		b.putString("type", "c");

		DeviceUtility.showNotification(c, Utility.getAppName(c), msg, b, true, true);      		
	}

	/**
	 * Same notification as the campaign form, but with type "ec" and the event name as the text.
	 */
	static void fireNotification(Context c, SEvent event) {
		
		// fire notification...
		Bundle b = new Bundle();
		b.putString("id", "" + event.getId());
		b.putString("type", "ec");
		
		DeviceUtility.showNotification(c, Utility.getAppName(c), event.getName(), b, true, true);      		
	}
	
}
