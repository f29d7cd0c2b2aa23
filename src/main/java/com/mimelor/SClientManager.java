/*
 * Connects an app to its backend and keeps a local store of campaigns, rewards, featured
 * campaigns, events, merchants, outlets, locations, categories, coupons, wallet transactions and
 * the signed-in user. Server data goes through a lazily built SServiceHandler, and a lazily built
 * SContentHandler writes it to the store; each update...Synchronusly method sends the stored sync
 * time for its service and saves the reply, while the getters only read the store. User actions
 * such as sign-in, coupon purchase, redemption and profile edits run on SRequest.AsyncTask workers
 * that call the server, update the stored user or coupons, and hand a Response to a listener. The
 * single shared instance caches resource values, the session id and the server defaults in fields,
 * and location-based picks use the coordinates from the SLocationManager superclass.
 */
package com.mimelor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SRequest.AsyncTask;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.RequestRunable;
import com.mimelor.SRequest.Response;
import com.mimelor.SServiceHandler.ServiceType;
import com.mimelor.SServiceHandler.UploadImageType;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.ServiceResponse.GConfirmPaymentCoupon;
import com.mimelor.internal.ServiceResponse.GCreateCoupon;
import com.mimelor.internal.ServiceResponse.GData;
import com.mimelor.internal.ServiceResponse.GDataLocationOutlet;
import com.mimelor.internal.ServiceResponse.GGetAddressMetaData;
import com.mimelor.internal.ServiceResponse.GGetConfigrations;
import com.mimelor.internal.ServiceResponse.GGetCoupons;
import com.mimelor.internal.ServiceResponse.GGetEventCampaigns;
import com.mimelor.internal.ServiceResponse.GGetUserFollow;
import com.mimelor.internal.ServiceResponse.GGetWalletTransactions;
import com.mimelor.internal.ServiceResponse.GGetWallets;
import com.mimelor.internal.ServiceResponse.GMakePaymentCoupon;
import com.mimelor.internal.ServiceResponse.GResponse;
import com.mimelor.internal.ServiceResponse.GUploadImage;
import com.mimelor.internal.ServiceResponse.ResponseData;
import com.mimelor.internal.ServiceResponse.Result;
import com.mimelor.internal.Utility;
import com.mimelor.internal.Utility.RandomCollection;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.PaymentMethod;
import com.mimelor.model.SCampaign.SubType;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SCoupon.CouponStatus;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SMerchant.MerchantStatus;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;
import com.mimelor.model.SUser.Wallet;
import com.mimelor.model.SVenue;
import com.mimelor.model.SWalletTransaction;
import com.mimelor.receiver.AlarmReceiver;

import java.io.File;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The private constructor and the holder class make this a process-wide singleton. Every public
 * method takes a Context because the handlers and resource strings are resolved lazily from
 * whichever Context arrives first.
 */
public class SClientManager extends SLocationManager {
	static final String TAG = "SClientManager";
	public static final boolean mockMembershipImfo = false;
	public static final boolean mockUserProfileImage = false;

	static final String SDK_VERSION = "2.1.2";
	static final String SDK_BUILD_NUMBER = "13";
	static final String SERVER_API_VERSION = "2.2";
	private SContentHandler contentHandler;
	private SServiceHandler serviceHandler;
	/**
	 * Cached copy of the value stored under the "sessionId" configuration key; once getSessionId
	 * has run it holds a string, with "" meaning no session.
	 */
	private String sessionId;

	private String _appId;
	private String _primaryHost;
	private String _secondaryHost;
	private String _publicKey;
	private String _privateKey;
	private String _deviceId;
	/**
	 * Nullable on purpose: null means the debug_mode resource has not been read yet, and after the
	 * first read it holds the cached answer.
	 */
	private Boolean isDebuggingMode;
	/**
	 * Null until the ga_trackingId resource has been checked; isGoogleAnalyticsEnable sets it to
	 * true only when that resource is non-empty.
	 */
	private Boolean _isGoogleAnalyticsEnable;
	private Tracker mTracker;

	/**
	 * Prefixed to every key passed to getUserDefault and setUserDefault, so app-chosen keys cannot
	 * collide with the internal configuration keys such as "sessionId" or the per-service sync
	 * times. For example, the key "CURRENT_SELECTED_LOCATION_KEY" is stored as
	 * "PRIVATE_CONFIG_KEY_PREFIX-CURRENT_SELECTED_LOCATION_KEY".
	 */
	private final String PRIVATE_CONFIG_KEY_PREFIX = "PRIVATE_CONFIG_KEY_PREFIX-";
	/**
	 * This whole string is the configuration key under which the server defaults map is saved as
	 * one JSON value.
	 */
	private final String PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX = "PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX-";
	/**
	 * In-memory copy of the server defaults; serverDefaults fills it from storage on first use and
	 * setServerDefaults replaces it after a successful save.
	 */
	private HashMap<String, String> _serverDefaults;


	/**
	 * The JVM loads this nested class only on the first getInstance call, so the instance is
	 * created lazily, and class initialisation ensures it is built once even when threads race.
	 */
	private static class SClientManagerHolder {

		public static final SClientManager INSTANCE = new SClientManager();
	}

	public static SClientManager getInstance() {
		return SClientManagerHolder.INSTANCE;
	}

	private SClientManager() {

	}
	
	public String getMimelorClientSDKVerion() {
		return SDK_VERSION;
	}

	public String getMimelorClientSDKBuildNo() {
		return SDK_BUILD_NUMBER;
	}
	
	public String getMimelorServerAPIVersionNo() {
		return SERVER_API_VERSION;
	}

	/**
	 * Reads the three required resource strings and terminates the process if one is missing. It
	 * checks appid, then primary_host, then secondary_host, so only the first missing one is
	 * logged. Values found here are cached in the fields that the lazy getters below also use.
	 */
	public void start(final Context c) {
		_appId = getAppId(c);
		_primaryHost = getPrimaryHost(c);
		_secondaryHost = getSecondaryHost(c);
		if (_appId == null) {
			Log.wtf(TAG, "res->values->mimelor.xml->appid is missing",
					new Exception("res->values->mimelor.xml->appid is missing"));
			System.exit(0);
		} else if (_primaryHost == null){
			Log.wtf(TAG, "res->values->mimelor.xml->primary_host is missing",
					new Exception("res->values->mimelor.xml->primary_host is missing"));
			System.exit(0);
		} else if (_secondaryHost == null) {
			Log.wtf(TAG, "res->values->mimelor.xml->secondary_host is missing",
					new Exception("res->values->mimelor.xml->secondary_host is missing"));
			System.exit(0);
		}
	}

	/**
	 * Creates the content handler on first use with the Context of that first call; later Contexts
	 * are ignored. The debug toast appears once, when the handler is created, and any failure
	 * showing it is ignored so creation still completes.
	 */
	private SContentHandler getch(Context c) {
		if (contentHandler == null) {
			contentHandler = new SContentHandler(c);
			try {
				if (SClientManager.getInstance().isDebuggingMode(c)) {
					Toast.makeText(c, "DEBUGGING MODE", Toast.LENGTH_LONG)
							.show();
				}
			} catch (Exception e) {

			}
		}
		return contentHandler;
	}

	/**
	 * Built once from the host, app id, key resources and the device's unique id. Changing those
	 * resources later has no effect until the process restarts, because the handler is kept in a
	 * field.
	 */
	private SServiceHandler getsh(Context c) {
		if (serviceHandler == null) {
			serviceHandler = new SServiceHandler(getPrimaryHost(c), getSecondaryHost(c), getAppId(c), getPrivateKey(c), getPublicKey(c), Utility.getUniqueID(c));
		}
		return serviceHandler;
	}

	/**
	 * Each resource getter in this group reads its string the first time and caches it for the
	 * life of the process. A null result is not cached, so the resource is looked up again on the
	 * next call.
	 */
	private String getAppId(Context c) {
		if (_appId == null) {
			_appId = Utility.getStringResourceByName(c, "appid");
		}
		return _appId;
	}
	
	private String getPrimaryHost(Context c) {
		if (_primaryHost == null) {
			_primaryHost = Utility.getStringResourceByName(c, "primary_host");
		}
		return _primaryHost;
	}
	
	private String getSecondaryHost(Context c) {
		if (_secondaryHost == null) {
			_secondaryHost = Utility.getStringResourceByName(c, "secondary_host");
		}
		return _secondaryHost;
	}
	
	private String getPublicKey(Context c) {
		if (_publicKey == null) {
			_publicKey = Utility.getStringResourceByName(c, "public_key");
		}
		return _publicKey;
	}
	
	private String getPrivateKey(Context c) {
		if (_privateKey == null) {
			_privateKey = Utility.getStringResourceByName(c, "private_key");
		}
		return _privateKey;
	}
	
	/**
	 * The unique device id comes from Utility.getUniqueID and is cached;
	 * requestCheckMemberCredentials sends it with the credential check.
	 */
	private String getDeviceId(Context c) {
		if (_deviceId == null) {
			_deviceId = Utility.getUniqueID(c);
		}
		return _deviceId;
	}

	/**
	 * Checks the ga_trackingId resource only while the flag is still unset, and marks analytics
	 * enabled when that id is non-empty. It then creates the Tracker from GoogleAnalytics the
	 * first time one is needed, re-reading the id when this call skipped the first lookup. Errors
	 * while building the tracker are swallowed and leave mTracker null.
	 */
	private boolean isGoogleAnalyticsEnable(Context c) {
		String trackingId = null;
		if (_isGoogleAnalyticsEnable == null) {
			trackingId = Utility.getStringResourceByName(c, "ga_trackingId");
			if (trackingId != null && trackingId.length() > 0) {
				_isGoogleAnalyticsEnable = true;
			}
		}
		try {
			if (_isGoogleAnalyticsEnable) {
				if (mTracker == null) {
					if (trackingId == null) {
						trackingId = Utility.getStringResourceByName(c, "ga_trackingId");	
					}
					if (trackingId != null) {
						GoogleAnalytics ga = GoogleAnalytics.getInstance(c);
						mTracker = ga.newTracker(trackingId);
					}
				}
			}
		} catch (Exception e) {
			//silently handled
		}
		return _isGoogleAnalyticsEnable;
	}

	/**
	 * Lazily creates the tracker and clears its screen name on every call. Callers that want a
	 * screen name must set it after calling this, as requestTrackGoogleAnalyticsHit does.
	 */
	private Tracker getTracker(Context c) {
		if (mTracker == null) {
			isGoogleAnalyticsEnable(c);
		}
		if (mTracker != null) {
			mTracker.setScreenName(null);
		}
		return mTracker;
	}

	/**
	 * Loads the session id from stored configuration on first use and falls back to "", so callers
	 * get a string and never null.
	 */
	String getSessionId(Context c) {
		if (sessionId == null) {
			String p = getch(c).getConfigration("sessionId");
			if (p != null) {
				sessionId = p;
			}
		}
		if (sessionId == null) {
			sessionId = "";
		}
		return sessionId;
	}

	/**
	 * A null id is normalised to "", so setSessionId(c, null) clears the session. Storage is
	 * written only when the value changes, and the cached field is updated at the same time so
	 * getSessionId stays consistent.
	 */
	synchronized void setSessionId(Context c, String sessionId) {
		if (sessionId == null) {
			sessionId = "";
		}
		String currentSessionId = getSessionId(c);
		if (!currentSessionId.equals(sessionId)) {
			getch(c).updateConfigration("sessionId", sessionId);
			this.sessionId = sessionId;
		}

	}

	/**
	 * Only the exact resource value "true" enables debugging; a missing or other value caches
	 * false.
	 */
	public boolean isDebuggingMode(Context c) {
		if (isDebuggingMode != null) {
			return isDebuggingMode;
		}
		String debug_mode = Utility.getStringResourceByName(c, "debug_mode");
		if (debug_mode != null && debug_mode.equals("true")) {
			isDebuggingMode = true;
		} else {
			isDebuggingMode = false;
		}
		return isDebuggingMode;
	}

	public String getGCMSenderId(Context c) {
		return Utility.getStringResourceByName(c, "gcm_sender_id");
	}

	public void test(Context c) {
	}

	/**
	 * Having any stored location is taken as the signal that content should be downloaded.
	 */
	public boolean shouldDownloadContent(Context c) {
		ArrayList<SLocation> locs = getAllLocations(c);
		if (locs != null && locs.size() > 0) {
			return true;
		}
		return false;
	}

	public void verifyDomains() {
	}

	/**
	 * Fetches one object type and stores it into the given table. A failed or missing response is
	 * reported as false, and the stored data is left untouched.
	 */
	private <T> boolean requestAndUpdateObjectsSynchronusly(Context c,
			DbTable table, ServiceType serviceType, Class<T> classType) {
		GResponse<GData<T>> jsonResponse = requestObjectsFromServerSynchronusly(
				c, serviceType, classType);
		return updateObjects(c, table, serviceType, jsonResponse);
	}

	/**
	 * The last sync time for a service is stored under the service type's name, so each service
	 * syncs incrementally on its own. Network and other exceptions are swallowed and yield null,
	 * which updateObjects treats as failure.
	 */
	private <T> GResponse<GData<T>> requestObjectsFromServerSynchronusly(
			Context c, ServiceType serviceType, Class<T> classType) {
		String lastSyncTime = getch(c).getConfigration(serviceType.name());
		GResponse<GData<T>> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestData(c, lastSyncTime, serviceType,
					classType);
		} catch (NoInternetConnectionException e) {

		} catch (SocketTimeoutException e) {

		} catch (UnknownHostException e) {

		} catch (Exception e) {

		}
		return jsonResponse;
	}

	/**
	 * A null response or a NOK result returns false before any write. Otherwise the generic
	 * payload is cast to GData of SObject subtypes, which the content handler stores into the
	 * given table.
	 */
	private <T> boolean updateObjects(Context c, DbTable table,
			ServiceType serviceType, GResponse<GData<T>> jsonResponse) {
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		boolean succeeded = getch(c).updateContent(table, (GData<? extends SObject>) jsonResponse.data,
				serviceType);
		return succeeded;
	}

	/**
	 * The coupon, wallet transaction and address metadata helpers use the same guard as
	 * updateObjects: a missing or NOK response leaves storage as it was and returns false.
	 */
	private boolean updateCouponObjects(Context c,
			GResponse<GGetCoupons> jsonResponse) {
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		boolean succeeded = getch(c).updateCoupons(jsonResponse.data);
		return succeeded;
	}

	private boolean updateWalletTransactionObjects(Context c,
			GResponse<GGetWalletTransactions> jsonResponse) {
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		boolean succeeded = getch(c).updateWalletTransactions(jsonResponse.data);
		return succeeded;
	}

	private synchronized boolean updateAddressMatadata(Context c, GResponse<GGetAddressMetaData> jsonResponse) {
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		boolean succeeded = getch(c).updateAddressMatadata(jsonResponse.data);
		return succeeded;
	}

	/*
	 * Public Methods
	 */

	public enum TrackActionType {
		/**
		 * Kinds of user action reported to the server through requestTrackActivity, always paired
		 * with a TrackObjectType.
		 */
		SMS, FB, EMAIL, ALERT, BROWSE, ALERT_SENT, PAYMENT_FAILED, CALENDAR_ADDED, 
		TWITTER, WHATS_APP, WECHAT, CLICKED_LINK;
	};

	public enum TrackObjectType {
		/**
		 * Kinds of object that a tracked action refers to; each is sent with the id of that
		 * object.
		 */
		CAMPAIGN, EVENT_CAMPAIGN, MERCHANT, LOCATION, CAMPAIGN_LINK, EVENT_LINK, MERCHANT_LINK, LOCATION_LINK;
	};

	public boolean isSignedIn(Context c) {
		return getch(c).isSignedIn();
	}

	/**
	 * Any exception from the content handler, such as the user not being signed in, is treated as
	 * not being a member.
	 */
	public boolean isMemeber(Context c) { 
		boolean isMember = false;
		try {
			isMember = getch(c).isMemeber();
		} catch (Exception ex) {

		}
		return (isMember);
	}

	/**
	 * Stores the user through the content handler and returns true; callers check SUser.verifyUser
	 * before calling it.
	 */
	boolean signIn(Context c, SUser user) {
		getch(c).signIn(user);
		return true;
	}

	/**
	 * Runs in order: cancels every scheduled coupon expiry notification, clears the session id,
	 * clears the stored user, then broadcasts "LOG_IN_OUT_MESSAGE" locally so screens can refresh.
	 * A failure while cancelling notifications is ignored so that sign-out still completes.
	 */
	public void signOut(Context c) {
		Log.d(TAG, "sign out");
		try {
			ArrayList<SCoupon> coupons = getAllCoupons(c);
			for (SCoupon coup : coupons) {
				AlarmReceiver.cancelScheduledCouponExpiryNotification(c, coup);
			}
		} catch (Exception ex) {

		}
		SClientManager.getInstance().setSessionId(c, null);
		getch(c).signOut();
		LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("LOG_IN_OUT_MESSAGE"));
	}

	/**
	 * Rewards and campaigns share the CAMPAIGN table but have separate sync times. Because &=
	 * always evaluates its right side, the campaign request runs even when the reward update
	 * failed, and the result is true only if both succeed.
	 */
	public synchronized boolean updateCampaignsSynchronusly(Context c) {
		boolean isUpdated = requestAndUpdateObjectsSynchronusly(c,
				DbTable.CAMPAIGN, ServiceType.GetActiveRewards,
				SCampaign.class);
		isUpdated &= requestAndUpdateObjectsSynchronusly(c, DbTable.CAMPAIGN,
				ServiceType.GetActiveCampaigns, SCampaign.class);
		return isUpdated;
	}

	/**
	 * Same sync-time pattern as the generic path, but with a dedicated request and store method
	 * for event campaigns; any request error is reported as false.
	 */
	public synchronized boolean updateEventCampaignsSynchronusly(Context c) {
		String lastSyncTime = getch(c).getConfigration(
				ServiceType.GetActiveEventCampaigns.name());
		GResponse<GGetEventCampaigns> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestEventCampaigns(c, lastSyncTime);
		} catch (Exception e) {

		}
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		boolean succeeded = getch(c).updateEventCampaigns(jsonResponse.data);
		return succeeded;
	}

	public synchronized boolean updateCategoriesSynchronusly(Context c) {
		boolean isUpdated = requestAndUpdateObjectsSynchronusly(c,
				DbTable.CATEGORY, ServiceType.GetCategories, SCategory.class);
		return isUpdated;
	}

	public synchronized boolean updateMerchantsSynchronusly(Context c) {
		return requestAndUpdateObjectsSynchronusly(c, DbTable.MERCHANT,
				ServiceType.GetMerchants, SMerchant.class);
	}
	
	public synchronized boolean updateFeaturedCampaignsSynchronusly(Context c) {
		return requestAndUpdateObjectsSynchronusly(c, DbTable.FEATURED_CAMPAIGN,
				ServiceType.GetActiveFeaturedCampaigns, SFeaturedCampaign.class);
	}

	/**
	 * Locations and outlets come back in one response and are stored together, so both tables
	 * share the GetLocations sync time.
	 */
	public synchronized boolean updateLocationsSynchronusly(Context c) {
		String lastSyncTime = getch(c).getConfigration(
				ServiceType.GetLocations.name());
		GResponse<GDataLocationOutlet> jsonResponse = null;
		try {
			jsonResponse = getsh(c)
					.requestLocationOutletData(c, lastSyncTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		boolean succeeded = getch(c).updateLocationsAndOutlets(
				jsonResponse.data);
		return succeeded;
	}

	/**
	 * Coupons belong to a user, so nothing is requested when nobody is signed in. Expiry
	 * notifications are scheduled for the coupons in the response whenever it carries data, even
	 * if storing them returned false.
	 */
	public synchronized boolean updateCouponsSynchronusly(Context c) {
		if (!isSignedIn(c)) {
			return false;
		}
		ServiceType serviceType = ServiceType.GetCoupons;
		String lastSyncTime = getch(c).getConfigration(serviceType.name());
		GResponse<GGetCoupons> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestCoupons(c, lastSyncTime,
					getch(c).getUser());
		} catch (Exception e) {

		}
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		Boolean isUpdated = updateCouponObjects(c, jsonResponse);

		if (jsonResponse.data != null) {
			AlarmReceiver.scheduleCouponExpiryNotification(c, jsonResponse.data.list);
		}

		return isUpdated;
	}

	/**
	 * Runs the wallet transaction sync on a worker and turns the Response into the plain boolean
	 * that UpdateWalletTransactionsListner expects; an exception during the sync is reported as
	 * false.
	 */
	public AsyncTask requestUpdateUserWalletTransactions(final Context c, final UpdateWalletTransactionsListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			public Response run() {
				try {
					boolean success = updateUserWalletTransactionsSynchronusly(c);
					Response response = new Response(success, null, null);
					return (response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return new Response(false, null, null);
			}
		}, new AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				listner.onStartRequest();
			}
			@Override
			public void onCompleteRequest(Response response) {
				listner.onCompleteRequest(response.success);  
			}

		});
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	/**
	 * Needs a signed-in user, because the request is made for the stored user. It follows the same
	 * sync-time pattern as the coupon sync.
	 */
	private synchronized boolean updateUserWalletTransactionsSynchronusly(Context c) {
		if (!isSignedIn(c)) {
			return false;
		}
		ServiceType serviceType = ServiceType.GetWalletTransactions;
		String lastSyncTime = getch(c).getConfigration(serviceType.name());
		GResponse<GGetWalletTransactions> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestWalletTransactions(c, lastSyncTime, getch(c).getUser());
		} catch (Exception e) {

		}
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		Boolean isUpdated = updateWalletTransactionObjects(c, jsonResponse);
		return isUpdated;
	}

	/**
	 * The address metadata is fetched only while no sync time is stored for GetAddressMetaData.
	 * Once one exists, this returns true straight away without a request.
	 */
	public synchronized boolean updateAddressMatadaSynchronusly(Context c) {
		ServiceType serviceType = ServiceType.GetAddressMetaData;
		String lastSyncTime = getch(c).getConfigration(serviceType.name());
		if (lastSyncTime != null) {
			Log.d(TAG, "updateAddressMatadaSynchronusly: is only for the first lunch");
			return true;
		}
		GResponse<GGetAddressMetaData> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestGetAddressMetaData(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jsonResponse == null || jsonResponse.result == Result.NOK) {
			return false;
		}
		Boolean isUpdated = updateAddressMatadata(c, jsonResponse);
		return isUpdated;
	}

	public String getGCMPushToken(Context c) {
		return getch(c).getGCMPushToken();
	}

	/**
	 * The device registration is sent on a separate thread and its outcome is only logged. The
	 * method returns the local registration result at once, without waiting for the server.
	 */
	public boolean registerGCM(final Context c, final String pushToken) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GResponse<ResponseData> response = null;
				try {
					response = getsh(c).requestAddUserDevice(c, pushToken, null);
				} catch (Exception e) {

				}
				if (response != null && response.result == Result.OK) {
					Log.d(TAG, "add user device request success");
				}
			}
		}).start();
		
		return getch(c).registerGCM(pushToken);
	}
	
	public boolean unRegisterGCM(Context c) {
		return getch(c).unRegisterGCM();
	}
	

	//	Singel Retieval Methods

	public SOutlet getOutletById(Context c, Integer id) {
		// The single-object lookups below each read one row by id from the local store and cast it
		// to that table's model type; callers in this class treat a null result as not stored.
		SOutlet outlet = (SOutlet) getch(c).getObjectById(DbTable.OUTLET, id);
		return outlet;
	}

	/**
	 * Null or empty input gives an empty list. Ids with no stored outlet are skipped, so the
	 * result can be shorter than the input, while the order of the ids that were found is kept.
	 */
	public ArrayList<SOutlet> getOutletsByIds(Context c, Integer[] ids) {
		ArrayList<SOutlet> result = null;
		if (ids == null || ids.length == 0) {
			return new ArrayList<SOutlet>();
		}
		result = new ArrayList<SOutlet>(ids.length);
		for (Integer id : ids) {
			SOutlet obj = getOutletById(c, id);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

	public SCampaign getCampaignById(Context c, Integer id) {

		SCampaign camp = (SCampaign) getch(c)
				.getObjectById(DbTable.CAMPAIGN, id);
		return camp;
	}

	public SFeaturedCampaign getFeaturedCampaignById(Context c, Integer id) {

		SFeaturedCampaign camp = (SFeaturedCampaign) getch(c)
				.getObjectById(DbTable.FEATURED_CAMPAIGN, id);
		return camp;
	}

	public SCategory getCategoryById(Context c, Integer id) {
		SCategory cat = (SCategory) getch(c).getObjectById(DbTable.CATEGORY, id);
		return cat;
	}

	public SCoupon getCouponById(Context c, Integer id) {
		SCoupon coupon = (SCoupon) getch(c).getObjectById(DbTable.COUPON, id);
		return coupon;
	}

	public SEvent getEventCampaignById(Context c, Integer id) {
		SEvent ev = (SEvent) getch(c).getObjectById(DbTable.EVENT, id);
		return ev;
	}

	public SOrganiser getOrganiserById(Context c, Integer id) {
		SOrganiser obj = (SOrganiser) getch(c).getObjectById(DbTable.ORGANISER, id);
		return obj;
	}

	public SVenue getVenueById(Context c, Integer id) {
		SVenue obj = (SVenue) getch(c).getObjectById(DbTable.VENUE, id);
		return obj;
	}

	public SMerchant getMerchantById(Context c, Integer id) {
		SMerchant me = (SMerchant) getch(c).getObjectById(DbTable.MERCHANT, id);
		return me;
	}

	public SLocation getLocationById(Context c, Integer id) {
		SLocation loc = (SLocation) getch(c).getObjectById(DbTable.LOCATION, id);
		return loc;
	}

	public SCity getCityById(Context c, Integer id) {
		SCity city = (SCity) getch(c).getObjectById(DbTable.CITY, id);
		return city;
	}

	public SProvince getProvinceById(Context c, Integer id) {
		SProvince pro = (SProvince) getch(c).getObjectById(DbTable.PROVINCE, id);
		return pro;
	}

	public SState getStateById(Context c, Integer id) {
		SState state = (SState) getch(c).getObjectById(DbTable.STATE, id);
		return state;
	}

	public SCountry getCountryById(Context c, Integer id) {
		SCountry country = (SCountry) getch(c).getObjectById(DbTable.COUNTRY, id);
		return country;
	}

	//	Rewards, Campaigns and featured Campaigns

	public SCampaign getFeaturedCampaign(Context c, Integer selectedLocationId) {
		
		// Membership is checked once up front; a NotSignedInException leaves isMember false, so
		// signed-out users get the non-member path.
		Boolean isMember = false;
		try {
			isMember = getch(c).isMemeber();
		} catch (NotSignedInException e) {

		}

		// A null, 0 or -1 location id means no location was chosen, so the nearest stored location
		// is used. Each tier below returns at the first hit: a featured reward for members, then a
		// featured campaign, then a random campaign limited by membership, then a random campaign
		// of any type.
		if (selectedLocationId == null || selectedLocationId.equals(0) || selectedLocationId.equals(-1)) {
			SLocation nearestLocation = getNearestLocation(c);
			if (nearestLocation != null) {
				if (isMember) {
					SFeaturedCampaign featuredReward = getFeaturedCampaignAtLocation(c, SCampaign.Type.REWARD, nearestLocation.getId(), true);
					if (featuredReward != null) {
						SCampaign camp = getCampaignById(c, featuredReward.getCampaignId());
						if (camp != null) {
							return camp;
						}
					}
				}
				
				SFeaturedCampaign featuredCampaign = getFeaturedCampaignAtLocation(c, SCampaign.Type.CAMPAIGN, nearestLocation.getId(), true);

				if (featuredCampaign != null) {
					SCampaign camp = getCampaignById(c, featuredCampaign.getCampaignId());
					if (camp != null) {
						return camp;
					}
				}
				
				// Members draw from every type, while non-members draw only from CAMPAIGN. The
				// 9-argument filter is given no cap limit and no alert filter and requires coupons
				// to be available. Each pick is uniform, so with 4 matches each has a 1 in 4
				// chance.
				ArrayList<SCampaign> campaigns = getCampaignsWith(c, isMember ? null : SCampaign.Type.CAMPAIGN, null, null, null, nearestLocation.getId(), null, null, true);
				if (campaigns != null && campaigns.size() > 0) {
					int idx = new Random().nextInt(campaigns.size());
					SCampaign cam = campaigns.get(idx);
					return cam;
				}
				
				
				// This tier drops the type limit, so a non-member can still be shown a reward when
				// no plain campaign is available at the location.
				ArrayList<SCampaign> campaigns2 = getCampaignsWith(c, null, null, null, null, nearestLocation.getId(), null, null, true);
				if (campaigns2 != null && campaigns2.size() > 0) {
					int idx = new Random().nextInt(campaigns2.size());
					SCampaign cam = campaigns2.get(idx);
					return cam;
				}
			}

			// Reached when no nearest location is known or nothing matched there; it repeats the
			// two random tiers without any location filter.
			ArrayList<SCampaign> campaigns = getCampaignsWith(c, isMember ? null : SCampaign.Type.CAMPAIGN, null, null, null, null, null, null, true);
			if (campaigns != null && campaigns.size() > 0) {
				int idx = new Random().nextInt(campaigns.size());
				SCampaign cam = campaigns.get(idx);
				return cam;
			}
			ArrayList<SCampaign> campaigns2 = getCampaignsWith(c, null, null, null, null, null, null, null, true);
			if (campaigns2 != null && campaigns2.size() > 0) {
				int idx = new Random().nextInt(campaigns2.size());
				SCampaign cam = campaigns2.get(idx);
				return cam;
			}
		} else {
			// An explicit location that is not in the store leads straight to null, with no
			// fallback to other locations or to campaigns without a location.
			SLocation selectedLocation = getLocationById(c, selectedLocationId);
			if (selectedLocation != null) {
				if (isMember) {
					SFeaturedCampaign featuredReward = getFeaturedCampaignAtLocation(c, SCampaign.Type.REWARD, selectedLocation.getId(), true);
					if (featuredReward != null) {
						SCampaign camp = getCampaignById(c, featuredReward.getCampaignId());
						if (camp != null) {
							return camp;
						}
					}
				}
				
				SFeaturedCampaign featuredCampaign = getFeaturedCampaignAtLocation(c, SCampaign.Type.CAMPAIGN, selectedLocation.getId(), true);
				if (featuredCampaign != null) {
					SCampaign camp = getCampaignById(c, featuredCampaign.getCampaignId());
					if (camp != null) {
						return camp;
					}
				}
				
				ArrayList<SCampaign> campaigns = getCampaignsWith(c, isMember ? null : SCampaign.Type.CAMPAIGN, null, null, null, selectedLocation.getId(), null, null, true);
				if (campaigns != null && campaigns.size() > 0) {
					int idx = new Random().nextInt(campaigns.size());
					SCampaign cam = campaigns.get(idx);
					return cam;
				}
				
				ArrayList<SCampaign> campaigns2 = getCampaignsWith(c, null, null, null, null, selectedLocation.getId(), null, null, true);
				if (campaigns2 != null && campaigns2.size() > 0) {
					int idx = new Random().nextInt(campaigns2.size());
					SCampaign cam = campaigns2.get(idx);
					return cam;
				}
			} 
		}

		return null;
	}

	/**
	 * Returns the first featured entry of the given type whose campaign is stored and not expired
	 * and that has an outlet at the location. When atCurrentTime is true, entries not featured at
	 * this moment are skipped.
	 */
	public SFeaturedCampaign getFeaturedCampaignAtLocation(Context c, SCampaign.Type type, Integer locationId, boolean atCurrentTime) {
		ArrayList<SFeaturedCampaign> fcamps = getAllFeaturedCampaigns(c);
		HashSet<Integer> processedOutletIds = new HashSet<Integer>();
		for (SFeaturedCampaign fcamp : fcamps) {
			if (atCurrentTime) {
				if (!fcamp.isFeaturedAtCurrentMoment()) {
					continue;
				}
			}
			if (fcamp.getType() != type) {
				continue;
			}
			SCampaign campaign = getCampaignById(c, fcamp.getCampaignId());
			if (campaign != null && campaign.isExpired() == false) {
				Integer[] oIds = fcamp.getOutletIds();
				if (oIds != null) {
					for (Integer oId : oIds) {
						// The set is shared across all featured entries: an outlet already
						// examined without a match is not looked up again for later entries.
						if (processedOutletIds.contains(oId)) {
							continue;
						}
						SOutlet o = getOutletById(c, oId);
						if (o != null && o.getLocationId().equals(locationId)) {
							SLocation loc = getLocationById(c, o.getLocationId());
							if (loc != null) {
								return fcamp;
							}
						}
						processedOutletIds.add(oId);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A positive integer stored under this key in the server defaults wins. A missing, unparsable
	 * or non-positive value falls back to the built-in default: for example, a stored "5" gives 5,
	 * while "0" for MAX_CAPP_COUT_FOR_FEATURED_CAMPAIGN gives 2. An unknown key with no usable
	 * server value gives 0, and a null key gives 0 at once.
	 */
	public int capCountForKey(Context c, String featureType) {
		if (featureType == null) {
			return 0;
		}
		int cCount = 0;
		String cCountStr = getServerDefault(c, featureType);
		try {
			cCount = Integer.parseInt(cCountStr);
			if (cCount > 0) {
				return cCount;
			}	
		} catch (Exception ex) {

		}
		
		cCount = 0;
		try {
			if (featureType.equals("MAX_CAPP_COUT_FOR_FEATURED_CAMPAIGN")) {
				cCount = 2; //DEFAULT IS 2
			} else if (featureType.equals("MAX_CAPP_COUT_FOR_FEATURED_REWARD")) {
				cCount = 2; //DEFAULT IS 2
			} else if (featureType.equals("MAX_CAPP_COUT_FOR_RANDOM_CAMPAIGN")) {
				cCount = 2; //DEFAULT IS 2
			} else if (featureType.equals("MAX_CAPP_COUT_FOR_RANDOM_REWARD")) {
				cCount = 2; //DEFAULT IS 2
			} else if (featureType.equals("MAX_CAPP_COUT_ALERTS_PER_DAY")) {
				cCount = 3; //DEFAULT IS 3
			}	
		} catch (Exception e) {
			
		}
		
		return cCount;
	}
	
	/**
	 * Both increment methods delegate to the content handler for their table and return the count
	 * it reports after incrementing.
	 */
	public int incrementFeaturedCampaignCapCount(Context c, Integer id) {
		return getch(c).incrementCapCount(DbTable.FEATURED_CAMPAIGN, id);
	}
	
	public int incrementCampaignCapCount(Context c, Integer id) {
		return getch(c).incrementCapCount(DbTable.CAMPAIGN, id);
	}
	
	/**
	 * The cap count comes from the random-reward key only when type is REWARD. A null type, used
	 * for members, falls under the random-campaign key. Candidates must be valid now, stay under
	 * that cap and match the location.
	 */
	private SCampaign getRandomCampaignBasedOnWeights(Context c, SCampaign.Type type, Integer locationId) {
		SCampaign randomCampaign = null;
		Date date = new Date();
		int capCount = 0;
		if (type != null && type == SCampaign.Type.REWARD) {
			capCount = capCountForKey(c, "MAX_CAPP_COUT_FOR_RANDOM_REWARD");
		} else {
			capCount = capCountForKey(c, "MAX_CAPP_COUT_FOR_RANDOM_CAMPAIGN");
		}
		ArrayList<SCampaign> campaigns = getCampaignsWith(c, type, null, date, null, locationId, capCount);
		if (campaigns != null && campaigns.size() > 0) {
			Random random = new Random();
			// From GINGERBREAD on, candidates go into a RandomCollection keyed by each campaign's
			// weight and one is drawn from it. Older platforms pick uniformly from the list.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				RandomCollection<SCampaign> randomCollecion = new RandomCollection<SCampaign>(random);
				for (SCampaign camp : campaigns) {
					randomCollecion.add(camp.getWeight(), camp);
				}
				randomCampaign = randomCollecion.next();	
			} else {
				
				randomCampaign = campaigns.get(random.nextInt(campaigns.size()));
			}
		}
		return randomCampaign;
	}
	
	/**
	 * Shortcut that passes false for lastAlertShownToday and true for hasCouponsAvaliable.
	 */
	private ArrayList<SCampaign> getCampaignsWith(Context c, SCampaign.Type type, SCampaign.SubType subType, Date validDate, Integer merchantId, Integer locationId, Integer lessThenCapCount) {
		return getCampaignsWith(c, type, subType, validDate, merchantId, locationId, lessThenCapCount, false, true);
	}
	
	/**
	 * The database query applies the status, type, sub-type, merchant, cap, alert and coupon
	 * filters, and this method adds the date and location filters in memory. A location id that is
	 * not stored gives an empty list rather than an unfiltered one.
	 */
	private ArrayList<SCampaign> getCampaignsWith(Context c, SCampaign.Type type, SCampaign.SubType subType, Date validDate, Integer merchantId, Integer locationId, Integer lessThenCapCount, Boolean lastAlertShownToday, Boolean hasCouponsAvaliable) {
		SLocation location = null;
		if (locationId != null) {
			location = getLocationById(c, locationId);
			if (location == null) {
				return new ArrayList<SCampaign>();
			}
		}
		ArrayList<SCampaign> camps = getch(c).getCampaignsWith(SCampaign.CampaignStatus.ACTIVE, type, subType, merchantId, lessThenCapCount, lastAlertShownToday, hasCouponsAvaliable).arrayList;
		ArrayList<SCampaign> filteredArray = new ArrayList<SCampaign>();
		for (SCampaign campaign : camps) {
			// A null validDate skips the expiry check, so expired-but-active campaigns stay in the
			// result.
			if (validDate != null) {
				if (campaign.isExpiredAt(validDate)) {
					continue;
				}
			}
			if (location == null) {
				filteredArray.add(campaign);
			} else {
				// A campaign is kept when any of its location ids equals the requested one; a
				// campaign with no location ids never matches a location filter.
				Integer[] lIds = campaign.getLocationIds();
				if (lIds != null) {
					for (Integer lId : lIds) {
						if (lId.equals(locationId)) {
							filteredArray.add(campaign);
							break;
						}	
					}		
				}
			}
		}
		return filteredArray;
	}

	/**
	 * Works like getCampaignsWith but for featured entries: the store returns ACTIVE entries under
	 * the cap, and this method then checks the feature date, the expiry of the linked campaign and
	 * whether any of the entry's outlets is at the location.
	 */
	private ArrayList<SFeaturedCampaign> getFeaturedCampaignsWith(Context c, SCampaign.Type type, Date validDate, Integer locationId, Integer lessThenCapCount) {
		SLocation location = null;
		if (locationId != null) {
			location = getLocationById(c, locationId);
			if (location == null) {
				return new ArrayList<SFeaturedCampaign>();
			}
		}
		ArrayList<SFeaturedCampaign> fcamps = getch(c).getFeaturedCampaignsWith(SFeaturedCampaign.FeaturedStatus.ACTIVE, type, lessThenCapCount, false).arrayList;
		ArrayList<SFeaturedCampaign> filteredArray = new ArrayList<SFeaturedCampaign>();
		for (SFeaturedCampaign fcamp : fcamps) {
			if (validDate != null) {
				if (fcamp.isFeaturedAtDate(validDate) == false) {
					continue;
				}
			}
			// A featured entry whose campaign is not stored is dropped, because it could not be
			// displayed.
			SCampaign campaign = getCampaignById(c, fcamp.getCampaignId());
			if (campaign != null) {
				if (campaign.isExpiredAt(validDate)) {
					continue;
				}
				if (location == null) {
					filteredArray.add(fcamp);
				} else {
					// Unlike getFeaturedCampaignAtLocation, this set is rebuilt for every entry,
					// so it only skips an outlet id repeated within one entry's list.
					HashSet<Integer> processedOutletIds = new HashSet<Integer>();
					Integer[] oIds = fcamp.getOutletIds();
					if (oIds != null) {
						for (Integer oId : oIds) {
							if (processedOutletIds.contains(oId)) {
								continue;
							}
							SOutlet o = getOutletById(c, oId);
							if (o != null && o.getLocationId().equals(locationId)) {
								filteredArray.add(fcamp);
								break;
							}
							processedOutletIds.add(oId);
						}
					}
				}	
			}
		}
		return filteredArray;
	}
	
	/**
	 * Members first look for featured rewards under the featured-reward cap. When none qualify, or
	 * the user is not a member, featured campaigns under the featured-campaign cap are tried. One
	 * entry is picked at random, and null is returned when its campaign is not stored.
	 */
	public SFeaturedCampaign getPrefferedFeaturedCampaign(Context c, Integer locationId) {
		
		Boolean isMember = isMemeber(c);
		Date date = new Date();
		ArrayList<SFeaturedCampaign> featuredList = null;
		SFeaturedCampaign prefferedFeaturedCampaign = null;
		
		if (isMember) {
			featuredList = getFeaturedCampaignsWith(c, SCampaign.Type.REWARD, date, locationId, capCountForKey(c, "MAX_CAPP_COUT_FOR_FEATURED_REWARD"));
		}
		if (featuredList == null || featuredList.size() <= 0) {
			featuredList = getFeaturedCampaignsWith(c, SCampaign.Type.CAMPAIGN, date, locationId, capCountForKey(c, "MAX_CAPP_COUT_FOR_FEATURED_CAMPAIGN"));
		}
		if (featuredList != null && featuredList.size() > 0) {
			Random random = new Random();
			prefferedFeaturedCampaign =featuredList.get(random.nextInt(featuredList.size()));
			if (prefferedFeaturedCampaign != null) {
				SCampaign prefferedCampaign = getCampaignById(c, prefferedFeaturedCampaign.getCampaignId());
				if (prefferedCampaign == null) {
					prefferedFeaturedCampaign = null;
				}
			}
		}
		return prefferedFeaturedCampaign;
	}
	
	/**
	 * Members get a weighted draw across all types; a non-member, or a member with no candidate,
	 * gets a draw limited to CAMPAIGN.
	 */
	public SCampaign getPrefferedCampaign(Context c, Integer locationId) {
		Boolean isMember = isMemeber(c);
		SCampaign prefferedCampaign = null;
		if (isMember) {
			prefferedCampaign = getRandomCampaignBasedOnWeights(c, null, locationId);
		}
		if (prefferedCampaign == null) {
			prefferedCampaign = getRandomCampaignBasedOnWeights(c, SCampaign.Type.CAMPAIGN, locationId);
		}
		return prefferedCampaign;
	}
    /**
     * Sorts a copy of all stored locations by distance from the current coordinates and returns
     * the closest. A null, 0 or -1 latitude or longitude counts as an unknown position and returns
     * null, as does an empty store.
     */
    public SLocation getNearestLocation(final Context c) {
		SLocation selectedLocation = null ;
		ArrayList<SLocation> allLocations = null;
		allLocations = new ArrayList<SLocation>(getAllLocations(c));
		if (allLocations == null || allLocations.size() == 0) {
			return selectedLocation;
		}

		final Double lat = getLatitude();
		final Double lng = getLongitude();
		if (lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1) {
			return selectedLocation;
		}

		selectedLocation = null;
		// Any failure to compute a distance, for example missing coordinates, gives null, and null
		// or negative distances become Float.MAX_VALUE so those locations sort last. With
		// distances 3.2 and unknown, the 3.2 location wins.
		Collections.sort(allLocations, new Comparator<SLocation>() {

			@Override
			public int compare(SLocation lhs, SLocation rhs) {
				Float lhsDist = null;
				Float rhsDist = null;
				try {
					lhsDist = Utility.distance(lat, lng, lhs.getCoordinates().getLatitude(), lhs.getCoordinates().getLongitude());
				} catch (Exception e) {

				}
				try {
					rhsDist = Utility.distance(lat, lng, rhs.getCoordinates().getLatitude(), rhs.getCoordinates().getLongitude());
				} catch (Exception e) {

				}
				if (lhsDist == null || lhsDist < 0) {
					lhsDist = Float.MAX_VALUE;
				}
				if (rhsDist == null || rhsDist < 0) {
					rhsDist = Float.MAX_VALUE;
				}
				int r = lhsDist.compareTo(rhsDist);

				return r;
			}
		});
		selectedLocation = allLocations.get(0);
		

		return selectedLocation;
	} 

	public ArrayList<SOutlet> getOutletsBy(Context c, Integer locationId, Integer merchantId) {
		return getch(c).getOutletsBy(locationId, merchantId);
	}
	
	/**
	 * The category filter is applied in memory after the location and merchant query; a null
	 * category returns the query result unchanged.
	 */
	public ArrayList<SOutlet> getOutletsBy(Context c, Integer locationId, Integer merchantId, Integer categoryId) {
		ArrayList<SOutlet> outlets = getch(c).getOutletsBy(locationId, merchantId);
		if (categoryId != null) {
			ArrayList<SOutlet> filteredOutlets = new ArrayList<SOutlet>();
			for (SOutlet o : outlets) {
				if (o.belongsToCategory(categoryId) ) {
					filteredOutlets.add(o);		
				}
			}
			outlets = filteredOutlets;
		}
		return outlets;
	}
	
	/**
	 * Resolves the campaign's outlet ids one by one and skips ids with no stored outlet; an
	 * unknown campaign gives an empty list.
	 */
	public ArrayList<SOutlet> getOutletsBy(Context c, Integer campaignId) {
		ArrayList<SOutlet> outlets = new ArrayList<SOutlet>();
		SCampaign campaign = getCampaignById(c, campaignId);	
		if(campaign != null) {
			Integer[] outletIds = campaign.getOutletIds();
			if (outletIds != null) {
				for(int i=0; i<outletIds.length; i++) {
					SOutlet o  = getOutletById(c, outletIds[i]);
					if (o != null) {
						outlets.add(o);	
					}
				}
			}
		}
		return outlets;
	}
	
	/**
	 * Scans every live campaign of any type and keeps those whose merchant id equals the given
	 * one.
	 */
	public ArrayList<SCampaign> getCampaignsBy(Context c, Integer merchantId) {
		ArrayList<SCampaign> campaigns = getch(c).getAllLiveCampaigns(null);
		ArrayList<SCampaign> result = new ArrayList<SCampaign>();
		for (SCampaign campaign : campaigns) {
			if (campaign.getMerchantId().equals(merchantId)) {
				result.add(campaign);
			}
		}
		return result;
	}

	public ArrayList<SCampaign> getCampaignsBy(Context c, Integer outletId, Integer merchantId, Integer categoryId, Integer locationId) {
		return getCampaignsBy(c,  null, outletId, merchantId, categoryId, locationId);
	}
	
	/**
	 * Each non-null argument is a filter that a campaign must pass, and null arguments are
	 * ignored. For example, passing only categoryId 7 returns every live campaign in category 7.
	 */
	public ArrayList<SCampaign> getCampaignsBy(Context c, SCampaign.Type type, Integer outletId, Integer merchantId, Integer categoryId, Integer locationId) {
		ArrayList<SCampaign> campaigns = getch(c).getAllLiveCampaigns(null);
		ArrayList<SCampaign> result = new ArrayList<SCampaign>();
		for (SCampaign campaign : campaigns) {

			if (type != null) {
				if (campaign.getType() != type) {
					continue;
				}
			}
			if (merchantId != null) {
				if (campaign.getMerchantId().equals(merchantId) == false) {
					continue;
				}
			}
			if (outletId != null) {
				if (campaign.belongsToOutlet(outletId) == false) {
					continue;
				}
			}
			if (categoryId != null) {
				if (campaign.belongsToCategory(categoryId) == false) {
					continue;
				}
			}
			if (locationId != null) {
				if (campaign.belongsToLocation(locationId) == false) {
					continue;
				}
			}
			result.add(campaign);
		}
		return result;
	}

	public ArrayList<SOutlet> getAllOutlets(Context c) {
		ArrayList<SOutlet> camps = (ArrayList<SOutlet>) getch(c)
				.getAll(DbTable.OUTLET);
		return camps;
	}

	public ArrayList<SMerchant> getAllMerchants(Context c) {
		ArrayList<SMerchant> camps = (ArrayList<SMerchant>) getch(c)
				.getAll(DbTable.MERCHANT);
		return camps;
	}
	
	public ArrayList<SFeaturedCampaign> getAllFeaturedCampaigns(Context c) {
		ArrayList<SFeaturedCampaign> camps = (ArrayList<SFeaturedCampaign>) getch(c).getAll(DbTable.FEATURED_CAMPAIGN);
		return camps;
	}

	/**
	 * Wallet transactions belong to the signed-in user, so null is returned rather than another
	 * user's stored rows when nobody is signed in.
	 */
	public ArrayList<SWalletTransaction> getUserWalletTransactions(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		ArrayList<SWalletTransaction> wtransactions = (ArrayList<SWalletTransaction>) getch(c)
				.getAll(DbTable.WALLET_TRANSACTION);
		return wtransactions;
	}

	public ArrayList<SCategory> getAllCategories(Context c) {
		ArrayList<SCategory> cats = (ArrayList<SCategory>) getch(c).getAll(DbTable.CATEGORY);
		return cats;
	}

	public ArrayList<SCoupon> getAllCoupons(Context c) {
		ArrayList<SCoupon> cats = (ArrayList<SCoupon>) getch(c).getAll(DbTable.COUPON);
		return cats;
	}

	public ArrayList<SEvent> getAllEvents(Context c) {
		ArrayList<SEvent> evs = (ArrayList<SEvent>) getch(c).getAll(DbTable.EVENT);
		return evs;
	}

	public ArrayList<SLocation> getAllLocations(Context c) {
		ArrayList<SLocation> locs = (ArrayList<SLocation>) getch(c).getAll(DbTable.LOCATION);
		return locs;
	}

	public ArrayList<SCity> getAllCities(Context c) {
		ArrayList<SCity> cities = (ArrayList<SCity>) getch(c).getAll(DbTable.CITY);
		return cities;
	}

	public ArrayList<SProvince> getAllProvinces(Context c) {
		ArrayList<SProvince> provinces = (ArrayList<SProvince>) getch(c).getAll(DbTable.PROVINCE);
		return provinces;
	}

	public ArrayList<SState> getAllStates(Context c) {
		ArrayList<SState> states = (ArrayList<SState>) getch(c).getAll(DbTable.STATE);
		return states;
	}

	public ArrayList<SCountry> getAllCountries(Context c) {
		ArrayList<SCountry> countries = (ArrayList<SCountry>) getch(c).getAll(DbTable.COUNTRY);
		return countries;
	}

	/**
	 * The argument is compared with organiser and venue ids, so it acts as a location id. Null, 0
	 * or -1 returns every stored event. Otherwise an event is kept when its organiser or its venue
	 * is of type LOCATION with that id, and the continue statements keep it from being added
	 * twice.
	 */
	public ArrayList<SEvent> getEventCampaigns(Context c, Integer featuredList) {

		ArrayList<SEvent> filteredEvents = null;

		if (featuredList == null || featuredList.equals(0) || featuredList.equals(-1)) {
			filteredEvents = getAllEvents(c);
		} else {
			ArrayList<SEvent> all = getAllEvents(c);
			if (all == null) {
				filteredEvents = new ArrayList<SEvent>();
			} else {
				filteredEvents = new ArrayList<SEvent>(all.size());
				for (SEvent ev : all) {
					SEvent.Organiser organiser = ev.getOrganiser();
					if (organiser != null) {
						SEvent.OrganiserType otype = organiser.getType();
						Integer oId = organiser.getId();
						if (otype != null && otype == SEvent.OrganiserType.LOCATION && oId != null) {
							if (oId.equals(featuredList) ) {
								filteredEvents.add(ev);
								continue;
							}
						}
					}
					SEvent.Venue venue = ev.getVenue();
					if (venue != null) {
						SEvent.VenueType vtype = venue.getType();
						Integer vId = venue.getId();
						if (vtype != null && vtype == SEvent.VenueType.LOCATION && vId != null) {
							if (vId.equals(featuredList)) {
								filteredEvents.add(ev);
								continue;
							}
						}
					}
				}
			}
		}
		return filteredEvents;
	}

	/**
	 * Walks the outlets matching the location and category, and each merchant id is looked up only
	 * once thanks to the set. Only merchants with ACTIVE status are returned, in the order their
	 * first outlet appears.
	 */
	public ArrayList<SMerchant> getMerchantsBy(Context c, Integer locationId, Integer categoryId) {
		ArrayList<SOutlet> outlets = getOutletsBy(c, locationId, null, categoryId);
		ArrayList<SMerchant> filteredMerchants = new ArrayList<SMerchant>();
		HashSet<Integer> merchantIds = new HashSet<Integer>();
		for (SOutlet o : outlets) {
			if (merchantIds.contains(o.getMerchantId())) {
				continue;
			}
			merchantIds.add(o.getMerchantId());
			SMerchant m = getMerchantById(c, o.getMerchantId());
			if (m != null) {
				if (m.getStatus() == MerchantStatus.ACTIVE) {
					filteredMerchants.add(m);
				}
			}
		}
		
		return filteredMerchants;
	}
	
	/**
	 * Collects the union of location ids across all live campaigns and resolves each one, skipping
	 * ids with no stored location. The result follows HashSet iteration order, so it has no
	 * defined sort.
	 */
	public ArrayList<SLocation> getAllActiveLocations(Context c) {
		ArrayList<SCampaign> campaigns = getch(c).getAllLiveCampaigns(null);
		HashSet<Integer> locationIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			Integer[] lids = cam.getLocationIds();
			if (lids != null && lids.length > 0) {
				locationIds.addAll(Arrays.asList(lids));
			}
		}
		
		ArrayList<SLocation> result = null;
		if (locationIds.size() <= 0) {
			result = new ArrayList<SLocation>(0);
		} else {
			result = new ArrayList<SLocation>(locationIds.size());
			for (Integer id : locationIds) {
				SLocation obj = getLocationById(c, id);
				if (obj != null) {
					result.add(obj);
				}
			}
		}
		return result;
	}

	/**
	 * A category counts as active when at least one live campaign lists it; the result keeps the
	 * order of the stored category list.
	 */
	public ArrayList<SCategory> getAllActiveCategories(Context c) {
		ArrayList<SCategory> categories = getAllCategories(c);
		ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();
		ArrayList<SCampaign> campaigns = getch(c).getAllLiveCampaigns(null);
		HashSet<Integer> categoryIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			Integer[] cids = cam.getCategoryIds();
			if (cids != null && cids.length > 0) {
				categoryIds.addAll(Arrays.asList(cids));
			}
		}

		for (SCategory cat : categories) {
			if (categoryIds.contains(cat.getId())) {
				activeCategories.add(cat);
			}
		}
		return activeCategories;
	}

	/**
	 * Same as the overload above, but only campaigns belonging to the given location contribute
	 * category ids.
	 */
	public ArrayList<SCategory> getAllActiveCategories(Context c, Integer featuredList) {
		ArrayList<SCategory> categories = getAllCategories(c);
		ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();
		ArrayList<SCampaign> campaigns = getch(c).getAllLiveCampaigns(null);
		HashSet<Integer> categoryIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			if (cam.belongsToLocation(featuredList)) {
				Integer[] cids = cam.getCategoryIds();
				if (cids != null && cids.length > 0) {
					categoryIds.addAll(Arrays.asList(cids));
				}	
			}
		}

		for (SCategory cat : categories) {
			if (categoryIds.contains(cat.getId())) {
				activeCategories.add(cat);
			}
		}
		return activeCategories;
	}

	/**
	 * Unlike getAllActiveCategories, this derives categories from the outlets at the location, so
	 * categories with no live campaign still appear.
	 */
	public ArrayList<SCategory> getCategories(Context c, Integer featuredList) {
		ArrayList<SCategory> categories = getAllCategories(c);
		ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();
		ArrayList<SOutlet> outlets = getch(c).getOutletsBy(featuredList, null);
		HashSet<Integer> categoryIds = new HashSet<Integer>();
		for (SOutlet outlet : outlets) {
			Integer[] cids = outlet.getCategoryIds();
			if (cids != null && cids.length > 0) {
				categoryIds.addAll(Arrays.asList(cids));
			}	
		}
		for (SCategory cat : categories) {
			if (categoryIds.contains(cat.getId())) {
				activeCategories.add(cat);
			}
		}
		return activeCategories;
	}

	public ArrayList<SCampaign> getAllActiveCampaigns(Context c) {
		return getch(c).getAllLiveCampaigns(null);
	}

	public ArrayList<SCampaign> getAllActiveCampaigns(Context c, SCampaign.Type type) {
		return getch(c).getAllLiveCampaigns(type);
	}

	/**
	 * A merchant id of null or 0 is treated as no merchant and skipped; the rest are resolved in
	 * set order, and ids with no stored merchant are dropped.
	 */
	public ArrayList<SMerchant> getAllActiveMerchants(Context c) {
		ArrayList<SCampaign> campaigns = getAllActiveCampaigns(c);
		HashSet<Integer> merchantIds = new HashSet<Integer>();
		for (SCampaign cam : campaigns) {
			Integer mid = cam.getMerchantId();
			if (mid != null && mid != 0) {
				merchantIds.add(mid);
			}
		}

		ArrayList<SMerchant> result = null;
		if (merchantIds.size() <= 0) {
			result = new ArrayList<SMerchant>(0);
		} else {
			result = new ArrayList<SMerchant>(merchantIds.size());
			for (Integer id : merchantIds) {
				SMerchant obj = getMerchantById(c, id);
				if (obj != null) {
					result.add(obj);
				}
			}
		}
		return result;
	}

	public ArrayList<SCoupon> getAllNewCoupons(Context c) {

		return getch(c).getAllNewCoupons(c);
	}

	public ArrayList<SCoupon> getAllUsedCoupons(Context c) {
		return getch(c).getAllUsedCoupons(c);
	}

	// Psn methods

	public Integer getUserId(Context c) {
		// The profile getters from here on return null when nobody is signed in and otherwise read
		// the stored user.
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getId();
	}

	public String getUsername(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getEmail();
	}
	
	private String getPassword(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getPassword();
	}

	public String getGivenName(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getGivenName();
	}

	public String getFamilyName(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getFamilyName();
	}

	/**
	 * Null name parts become empty strings, so a given name "Ann" with no family name gives "Ann "
	 * with a trailing space.
	 */
	public String getFullName(Context c) {
		String fullName = null;
		if (!isSignedIn(c)) {
			return null;
		}
		String gn = getch(c).getUser().getGivenName();
		String fn = getch(c).getUser().getFamilyName();
		if (fn == null) {
			fn = "";
		}
		if (gn == null) {
			gn = "";
		}
		fullName = gn + " " + fn;
		return fullName;
	}

	public SUser.Gender getGender(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getGender();
	}

	public String getDob(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getDob();
	}

	public String getMembershipId(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getMembershipId();
	}

	/**
	 * Membership info is hidden unless the user is both signed in and a member.
	 */
	public SUser.MembershipInfo getMembershipInfo(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		if (!isMemeber(c)) {
			return null;
		}
		return getch(c).getUser().getMermbershipInfo();
 	}

	
	public ArrayList<SFollow> getFollowList(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getFollowList();
	}

	/**
	 * A follow that is not stored reports UNFOLLOW rather than null; null is returned only when
	 * nobody is signed in.
	 */
	public SFollow.Status getFollowStatus(Context c, SFollow.Type followType, Integer objectId) {
		if (!isSignedIn(c)) {
			return null;
		}
		SFollow follow = getch(c).getUser().getFollow(objectId, followType);
		return (follow == null) ? SFollow.Status.UNFOLLOW : follow.getStatus();
	}

	public String getEmail(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getEmail();
	}

	public String getPhoneNo(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getPhoneNo();
	}

	public String getProfileImage(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getProfileImage();
	}

	public SUser.AccountType getAccountType(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getAccountType();
	}

	/**
	 * Any status other than DISABLE, including no stored status, counts as enabled.
	 */
	public boolean isPreferenceEnable(Context c, Preference preference) {
		if (!isSignedIn(c)) {
			return false;
		}
		return (getch(c).getUser().getPreferenceStatus(preference) != PreferenceStatus.DISABLE ? true
				: false);
	}
	
	public SFollow getFollow(Context c, Integer followId, SFollow.Type followType) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getFollow(followId, followType);	
	}

	/**
	 * The stored follows are changed only after the server accepts the change; a failed request
	 * leaves the local list as it was.
	 */
	public AsyncTask requestSetUserFollows(final Context c, final ArrayList<SFollow> followList, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			public Response run() {
				SUser user = getch(c).getUser();
				try {
					GResponse<ResponseData> jsonResponse = getsh(c).requestSetUserFollow(c, user, followList);
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						user.updateFollows(followList);
						getch(c).updateUser(user);
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	
	public ArrayList<Wallet> getUserWallets(Context c) {
		if (!isSignedIn(c)) {
			return null;
		}
		return getch(c).getUser().getWallets();
	}

	/**
	 * Every follow the server returns is marked FOLLOW, and the returned list replaces the stored
	 * one. A missing list returns false and keeps the old follows.
	 */
	public synchronized boolean updateUserFollow(Context c) {
		SUser user = getch(c).getUser();
		GResponse<GGetUserFollow> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestGetUserFollow(c, user);
		} catch (Exception e) {
			return false;
		}
		if (jsonResponse == null || jsonResponse.result != Result.OK) {
			return false;
		}
		if (jsonResponse.data == null || jsonResponse.data.list == null) {
			return false;
		}
		for(SFollow f: jsonResponse.data.list) {
			f.setStatus(SFollow.Status.FOLLOW);
		}
		user.setFollowList(jsonResponse.data.list);
		getch(c).updateUser(user);
		return true;
	}
	
	/**
	 * The listener is given the wallets read back from the store rather than the server reply.
	 * After a failed request it therefore receives the previously stored wallets, or null when
	 * nobody is signed in.
	 */
	public AsyncTask requestUserWallets(final Context c, final GetWalletListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			public Response run() {
				try {
					SUser user = getch(c).getUser();
					GResponse<GGetWallets> jsonResponse = getsh(c).requestGetUserWallets(c, user);
					if (jsonResponse.result == Result.OK) {
						user.setWallets(jsonResponse.data.wallets);
						getch(c).updateUser(user);
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, new AsyncTaskListner() {
			@Override
			public void onStartRequest() {
				listner.onStartRequest();
			}
			@Override
			public void onCompleteRequest(Response response) {
				listner.onCompleteRequest(getUserWallets(c));  
			}

		});
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	/**
	 * The campaign's merchant code string is split on commas and each entry is compared without
	 * regard to case. With "AB12,cd34", the code "CD34" is valid. Entries are compared exactly as
	 * split, so surrounding spaces count. A missing coupon, campaign or code string gives false.
	 */
	public boolean isRedemptionCodeValid(Context c, Integer couponId, String redemptionCode) {
		SCoupon coupon = getCouponById(c, couponId);
		SCampaign campaign = coupon == null ? null : getCampaignById(c, coupon.getCampaignId());
		if (coupon != null && campaign != null) {
			String redeemptionCodesString = campaign.getMerchantRedemptionCode();
			if (redeemptionCodesString == null) {
				return false;
			}
			String[] redeemptionCodes = redeemptionCodesString.split(",");
			if (redeemptionCodes == null || redeemptionCodes.length == 0) {
				return false;
			}
			for (String code : redeemptionCodes) {
				if (code.equalsIgnoreCase(redemptionCode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates a coupon on the server and then finishes according to the campaign's stored type and
	 * sub-type. If the campaign is not stored or lacks a type or sub-type, an unknown error is
	 * returned even though the server accepted the creation.
	 */
	public AsyncTask requestCreateCouponSynchronously(final Context c, final Integer campaignId, final PaymentMethod paymentMethod, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					GResponse<GCreateCoupon> jsonResponse = getsh(c).requestCreateCoupon(
							c,
							getch(c).getUser(), campaignId, paymentMethod, getLatitude(), getLongitude());
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						HashMap<String, String> result = new HashMap<String, String>(2);
						SCampaign campaign = getCampaignById(c, campaignId);
						if (campaign != null && campaign.getType() != null && campaign.getSubType() != null) {
							SCampaign.Type type = campaign.getType();
							SubType subType = campaign.getSubType();
							// Transactional campaigns need a payment step. The returned map
							// carries the token, paypalAccount, paymentMethod and transactionId
							// that the caller needs to complete payment and then call
							// requestConfirmPaymentCoupon.
							if (type == SCampaign.Type.CAMPAIGN && subType == SubType.TRANSACTIONAL) {
								GResponse<GMakePaymentCoupon> r = getsh(c).requestMakePaymentCoupon(c, getch(c).getUser(), jsonResponse.data.transactionId, jsonResponse.data.paymentMethod);
								if (r != null && r.result == Result.OK) {
									result.put("token", r.data.token);
									result.put("paypalAccount", r.data.paypalAccount.name());
									if (r.data.paymentMethod != null) {
										result.put("paymentMethod", r.data.paymentMethod.name());	
									}
									if (jsonResponse.data.transactionId != null) {
										result.put("transactionId", jsonResponse.data.transactionId.toString());
									}
									Response response = new Response(true, result, null);
									return response;
								} else {
									Response response = new Response(r);
									return response;
								}
							} else if (type == SCampaign.Type.CAMPAIGN && subType == SubType.BUY_ZERO_DOLLAR) {
								result.put("couponId", jsonResponse.data.couponId.toString());
								result.put("transactionId", jsonResponse.data.transactionId.toString());
								if (jsonResponse.data.paymentMethod != null) {
									result.put("paymentMethod", jsonResponse.data.paymentMethod.name());	
								}
								updateCouponsSynchronusly(c);
								updateUserWalletTransactionsSynchronusly(c);
							} else {
								result.put("couponId", jsonResponse.data.couponId.toString());
								result.put("transactionId", jsonResponse.data.transactionId.toString());
								if (jsonResponse.data.paymentMethod != null) {
									result.put("paymentMethod", jsonResponse.data.paymentMethod.name());	
								}
								updateCouponsSynchronusly(c);
								updateUserWalletTransactionsSynchronusly(c);
							}
							// For rewards, a user details refresh is started as a separate task
							// with no listener; it is not awaited before this response returns.
							if (type == SCampaign.Type.REWARD) {
								requestUpdateUserDetails(c, null);
							}
							Response response = new Response(true, result, null);
							return response;
						} else {
							return Response.unKnownErrorRespnse();
						}
					} else {
						return new Response(jsonResponse);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	

	/**
	 * After the server confirms the payment, coupons and wallet transactions are re-synced so the
	 * new coupon is in the store. The map carries couponId and campaignId when the server supplies
	 * them.
	 */
	public AsyncTask requestConfirmPaymentCoupon(final Context c, final String transactionToken, final Integer transactionId, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					GResponse<GConfirmPaymentCoupon> jsonResponse = getsh(c).requestConfirmPaymentCoupon(c, getch(c).getUser(), transactionId, transactionToken, getLongitude(), getLatitude());
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						HashMap<String, String> result = new HashMap<String, String>(2);
						if (jsonResponse.data.couponId != null) {
							result.put("couponId", jsonResponse.data.couponId.toString());	
						}
						if (jsonResponse.data.campaignId != null) {
							result.put("campaignId", jsonResponse.data.campaignId.toString());
						}
						updateCouponsSynchronusly(c);
						updateUserWalletTransactionsSynchronusly(c);
						Response response = new Response(true, result, null);
						return response;
					} else {
						return new Response(jsonResponse);
					}
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;

	}

	/**
	 * Forwards the revoke request and wraps the reply; no local data is changed here.
	 */
	public AsyncTask requestRevokePurchaseCoupon(final Context c, final Integer campaignId, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					GResponse<ResponseData> jsonResponse = getsh(c).requestRevokePurchaseCoupon(c, getch(c).getUser(), campaignId);
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	
	/**
	 * Redeems a coupon without the server by marking it REDEEMED_OFFLINE and saving the request as
	 * JSON in its offline info, for syncOfflineCouponsSynchronusly to send later. Coupons that are
	 * already redeemed, refunded or expired are refused with the matching error code.
	 */
	private Response redeemCouponOffline(Context c, Integer couponId, String redemptionCode, Date timestamp, Double latitude, Double longtitude) {
		try {
			SCoupon coupon = getCouponById(c, couponId);
			if (coupon == null) {
				return Response.unKnownErrorRespnse();
			}
			if (coupon.getStatus() == CouponStatus.NEW) {
				// PERFORM REDEEMPTION
			} else if (coupon.getStatus() == CouponStatus.REDEEMED
					|| coupon.getStatus() == CouponStatus.REDEEMED_OFFLINE || coupon.getStatus() == CouponStatus.REFUNDED) {
				return new Response(SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED, "Coupon is already redeemed");
			} else if (coupon.getStatus() == CouponStatus.EXPIRED) {
				return new Response(SRequest.ERROR_CODE_COUPON_EXPIRED, "Coupon is expired");
			} else {
				// PERFORM REDEEMPTION
			}
			SCampaign campaign = getCampaignById(c, coupon.getCampaignId());
			if (coupon == null || coupon.isCouponExpired()) {
				return new Response(SRequest.ERROR_CODE_COUPON_EXPIRED, "Coupon is expired");
			}
			
			// transactional campaigns and rewards need the server
			if (campaign.isCampaignType() && campaign.getSubType() == SubType.TRANSACTIONAL) {
				return Response.noInternetConnectionErrorResponse();
			} else if (campaign.isRewardType()) {
				return Response.noInternetConnectionErrorResponse();
			}
			
			// The code is checked against the campaign's merchant codes locally, because the
			// server cannot be asked.
			if (isRedemptionCodeValid(c, couponId, redemptionCode) == false) {
				return new Response(SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE, "Invalid redeemption code");
			}
			// The saved body holds everything the later server call needs, including the sign-in
			// details at redemption time, with the password passed through Utility.getMD5String,
			// so the sync does not depend on who is signed in later.
			PostBody postBody = new PostBody("", "", "");
			postBody.params.couponId = couponId;
			postBody.params.timestamp = Utility.getDateAsString(timestamp);
			postBody.params.redemptionCode = redemptionCode;
			postBody.params.latitude = latitude;
			postBody.params.longitude = longtitude;
			postBody.params.userEmail = getEmail(c);
			postBody.params.password = Utility.getMD5String(getPassword(c));
			postBody.params.accountType = getAccountType(c);
			String offlineInfo = Utility.getJson(postBody);
			// The expiry notification is cancelled because the coupon no longer needs a reminder
			// once it is marked redeemed.
			coupon.setStatus(CouponStatus.REDEEMED_OFFLINE);
			coupon.setTime(timestamp);
			coupon.setOfflineInfo(offlineInfo);
			getch(c).updateObject(coupon);

			AlarmReceiver.cancelScheduledCouponExpiryNotification(c, coupon.getId());
			return new Response(true, null, null);
		} catch (Exception e) {

		}

		return Response.unKnownErrorRespnse();
	}


	/**
	 * Tries the server first; on success the stored coupon is marked REDEEMED with the given time
	 * and its expiry notification is cancelled.
	 */
	public AsyncTask requestRedeemCoupon(final Context c, final Integer couponId, final String redemptionCode, final Date timestamp,
			final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					GResponse<ResponseData> jsonResponse = getsh(c).requestRedeemCoupon(c, getch(c).getUser(), couponId, redemptionCode, timestamp, getLongitude(), getLatitude());
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						SCoupon coupon = getCouponById(c, couponId);
						coupon.setStatus(CouponStatus.REDEEMED);
						coupon.setTime(timestamp);
						getch(c).updateObject(coupon);
						AlarmReceiver.cancelScheduledCouponExpiryNotification(c, coupon.getId());
					}
					return new Response(jsonResponse);
				} catch (NoInternetConnectionException e) {
					// Without a connection, coupons whose campaign needs the server are refused
					// with a no-internet error, and all others fall back to offline redemption.
					SCoupon coupon = getCouponById(c, couponId);
					if (coupon == null) {
						return Response.unKnownErrorRespnse();
					}
					SCampaign campaign = getCampaignById(c, coupon.getCampaignId());
					if (campaign == null) {
						return Response.unKnownErrorRespnse();
					}
					if (campaign.isCampaignType() && campaign.getSubType() == SubType.TRANSACTIONAL) {
						return Response.noInternetConnectionErrorResponse();
					} else if (campaign.isRewardType()) {
						return Response.noInternetConnectionErrorResponse();
					}
					return redeemCouponOffline(c, couponId, redemptionCode,
						timestamp, getLatitude(), getLongitude());
				} catch (NotSignedInException e) {
					return Response.notSignedInErrorResponse();
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	
	/**
	 * Sends each offline redemption to the server. Returns false when there is no connection or
	 * the store gives no list, and true for an empty list.
	 */
	public synchronized boolean syncOfflineCouponsSynchronusly(Context c) {
		if (!Utility.isConnectedToInternet(c)) {
			return false;
		}
		ArrayList<SCoupon> coupons = getch(c).getAllOfflineRedeemedCoupons();
		if (coupons == null) {
			return false;	
		}
		if (coupons.size() == 0) {
			return true;
		}
		
		Gson gson = new Gson();
		for(SCoupon coupon : coupons) {
			if (coupon.getStatus() == CouponStatus.REDEEMED_OFFLINE && coupon.getOfflineInfo() != null) {
				
				PostBody postBody = null;
				try {
					postBody = gson.fromJson(coupon.getOfflineInfo(), PostBody.class);	
				} catch (Exception e) {

				}
				
				// Entries whose saved JSON cannot be parsed or lacks the account type, email,
				// password, coupon id or redemption code are skipped and stay REDEEMED_OFFLINE.
				if (postBody != null && postBody.params != null) {
					if (postBody.params.accountType == null || postBody.params.userEmail == null ||
						postBody.params.password == null || postBody.params.couponId == null || postBody.params.redemptionCode == null) {
						continue;	
					}
				} else {
					continue;
				}
				GResponse<ResponseData> jsonResponse = null;
				try {
					
					jsonResponse = getsh(c).requestRedeemOfflineCoupon(c, postBody.params);
				} catch (NoInternetConnectionException e) {
					// A lost connection stops the whole run with false, leaving the remaining
					// coupons for a later call; other errors only skip the current coupon.
					return false;
				} catch (NotSignedInException e) {

				} catch (SocketTimeoutException e) {

				} catch (UnknownHostException e) {

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Once accepted, the coupon takes the redemption time saved offline and its
				// offline info is cleared, so it is not sent again.
				if (jsonResponse != null && jsonResponse.result == Result.OK) {
					coupon.setStatus(CouponStatus.REDEEMED);
					coupon.setTime(Utility.getDate(postBody.params.timestamp));
					coupon.setOfflineInfo(null);
					getch(c).updateObject(coupon);
				}
			}
		}
		return true;
	}
	
	public boolean requestTrackActivity(Context c,
			TrackActionType actionType, TrackObjectType objectType,
			Integer objectId) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		return requestTrackActivity(c, actionType, objectType, objectId, null);
	}

	public boolean requestTrackActivity(Context c,
			TrackActionType actionType, TrackObjectType objectType,
			Integer objectId, String extraInfo) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		GResponse<ResponseData> jsonResponse = getsh(c).requestTrackActivity(
				c, getch(c).getUser(), actionType, objectType, objectId,
				extraInfo, getLongitude(), getLatitude());
		// Any result other than NOK counts as success; only a null response or NOK gives false.
		// Network exceptions are passed to the caller rather than caught.
		if (jsonResponse != null && jsonResponse.result != Result.NOK) {
			return true;
		}
		return false;
	}

	/**
	 * Sends an analytics event only when tracking is enabled and a tracker exists. The value is
	 * set only when given, and any error is swallowed so tracking cannot break the caller.
	 */
	public void requestTrackGoogleAnalyticsActivity(Context c, String category, String action, String label, Long value) {
		try {
			if (isGoogleAnalyticsEnable(c)) {
				Tracker t = getTracker(c);
				if (t!= null) {
					HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
							.setCategory(category)
							.setAction(action)
							.setLabel(label);
					if (value != null) {
						event.setValue(value);
					}
					t.send(event.build());
				}
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Sends a Google Analytics hit built by the caller, for the given screen (may be null).
	 */
	public void requestTrackGoogleAnalyticsHit(Context c, String screenName, Map<String, String> hit) {
		try {
			// getTracker clears the screen name, so the screen name has to be set after fetching
			// the tracker and before sending the hit.
			Tracker t = getTracker(c);
			if (t != null) {
				t.setScreenName(screenName);
				t.send(hit);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards the contact form to the server and returns the wrapped reply; nothing is stored
	 * locally.
	 */
	public AsyncTask requestContactUs(final Context c, final String title, final String name,
			final String email, final String inquirytype, final String details,
			final String phoneno, final Integer locationId,
			final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					GResponse<ResponseData> jsonResponse = getsh(c)
							.requestContactUs(c, title, name, email, inquirytype,
									details, phoneno, locationId);
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	/**
	 * The current user is signed out on the calling thread before the worker starts, so the old
	 * session and coupon notifications are cleared even if the new sign-in fails.
	 */
	public AsyncTask requestSignIn(final Context c, final String useremail,
			final String password, final AsyncTaskListner listner) {
		this.signOut(c);
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				try {
					SUser.AccountType accountType = SUser.AccountType.EMAIL;
					GResponse<SUser> jsonResponse = getsh(c).requestSignIn(c, useremail, password, accountType);
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						SUser user = jsonResponse.data;
						if (user != null) {
							// The password from the server reply is replaced by the one typed, so
							// the stored user keeps the credentials used to sign in.
							user.setPassword(password);	
						}
						
						if (SUser.verifyUser(user)) {
							SClientManager.getInstance().signIn(c, user);
							// Setting these sync times to "0" keeps the next campaign, reward and
							// featured updates from reusing the previous user's sync time. Coupons
							// and wallet transactions are then synced before the response is
							// returned.
							getch(c).updateConfigration(ServiceType.GetActiveCampaigns.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveRewards.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), "0");
							updateCouponsSynchronusly(c);
							updateUserWalletTransactionsSynchronusly(c);
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	
	/**
	 * Checks membership credentials for the already signed-in user and, if accepted, copies the
	 * server's profile fields onto the stored user and saves it again.
	 */
	public AsyncTask requestCheckMemberCredentials(final Context c,
			final String memberShipId, final String memberShipPassword, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				try {
					if (getch(c).isSignedIn() == false) {
						return Response.notSignedInErrorResponse();
					}
					SUser user = getch(c).getUser();
					SUser.AccountType accountType = SUser.AccountType.THIRD_PARTY;
					GResponse<SUser> jsonResponse = getsh(c).requestCheckUserCredentials(c,
							memberShipId, memberShipPassword, accountType, 
							getGCMPushToken(c),
							getDeviceId(c),
							null,
							user.getId());
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						 
						SUser updatedUserInfo = jsonResponse.data;
						
						user.setPassword(updatedUserInfo.getPassword());
						user.setGivenName(updatedUserInfo.getGivenName());
						user.setFamilyName(updatedUserInfo.getFamilyName());
						user.setGender(updatedUserInfo.getGender());
						user.setDob(updatedUserInfo.getDob());
						user.setPhoneNo(updatedUserInfo.getPhoneNo());
						user.setMembershipId(updatedUserInfo.getMembershipId());

						// Membership info replaces the stored one only when it has a non-zero id
						// and a non-empty access value; otherwise the existing membership info is
						// kept.
						if (updatedUserInfo != null && updatedUserInfo.getMermbershipInfo() != null) {
							SUser.MembershipInfo memberInfo = updatedUserInfo.getMermbershipInfo();
							if (memberInfo.getId() != 0 && memberInfo.getAccess() != null && memberInfo.getAccess().length() > 0) {
								user.updateMembershipInfo(memberInfo);
							}
						}
						
						if (SUser.verifyUser(user)) {
							SClientManager.getInstance().signIn(c, user);
							getch(c).updateConfigration(ServiceType.GetActiveCampaigns.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveRewards.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), "0");
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	
	/**
	 * Copies the server's profile fields onto the stored user, including null ones, and saves it
	 * again. Unlike the credential check, it does not reset any sync time.
	 */
	public AsyncTask requestUpdateUserDetails(final Context c, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					if (getch(c).isSignedIn() == false) {
						return Response.notSignedInErrorResponse();
					}
					SUser user = getch(c).getUser();
					GResponse<SUser> jsonResponse = getsh(c)
							.requestGetUserDetails(c);
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						 
						SUser updatedUserInfo = jsonResponse.data;
						
						user.setPassword(updatedUserInfo.getPassword());
						user.setGivenName(updatedUserInfo.getGivenName());
						user.setFamilyName(updatedUserInfo.getFamilyName());
						user.setGender(updatedUserInfo.getGender());
						user.setDob(updatedUserInfo.getDob());
						user.setPhoneNo(updatedUserInfo.getPhoneNo());
						user.setMembershipId(updatedUserInfo.getMembershipId());
						
						if (updatedUserInfo != null && updatedUserInfo.getMermbershipInfo() != null) {
							SUser.MembershipInfo memberInfo = updatedUserInfo.getMermbershipInfo();
							if (memberInfo.getId() != 0 && memberInfo.getAccess() != null && memberInfo.getAccess().length() > 0) {
								user.updateMembershipInfo(memberInfo);
							}
						}
						
						if (SUser.verifyUser(user)) {
							SClientManager.getInstance().signIn(c, user);
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	
	/**
	 * Uses the email as the password for FB accounts and creates or signs in the user in one
	 * request. On a verified user it follows the same reset-and-sync sequence as requestSignIn.
	 */
	public AsyncTask requestFacebookSignInSynchronously(final Context c,
			final String useremail, final String givenName, final String familyName, 
			final SUser.Gender gender, 
			final Date dob, 
			final String phoneNo, 
			final AsyncTaskListner listner) {
		this.signOut(c);
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				try {
					String password = useremail;
					SUser.AccountType accountType = SUser.AccountType.FB;
					GResponse<SUser> jsonResponse = getsh(c).requestCreateUser(c,
							useremail, password, accountType, givenName, familyName,
							getGCMPushToken(c), getLatitude(),
							getLongitude(), gender, dob, phoneNo, null, null, false);
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						SUser user = jsonResponse.data;
						if (user != null) {
							user.setPassword(password);
						}
						if (SUser.verifyUser(user)) {
							SClientManager.getInstance().signIn(c, user);
							getch(c).updateConfigration(ServiceType.GetActiveCampaigns.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveRewards.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), "0");
							updateCouponsSynchronusly(c);
							updateUserWalletTransactionsSynchronusly(c);
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}


	/**
	 * Creates the account and stores the user, resetting the campaign sync times. Unlike
	 * requestSignIn, it neither signs out first nor syncs coupons and wallet transactions.
	 */
	public AsyncTask requestCreateUserAndSignIn(final Context c,
			final String useremail, final String password, final SUser.AccountType accountType,
			final String givenName, final String familyName, 
			final SUser.Gender gender, 
			final Date dob,
			final String phoneNo,
			final String membershipId, final String membershipPassword, final boolean acceptEmailNotifications,
			final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				try {
					GResponse<SUser> jsonResponse = getsh(c).requestCreateUser(c,
							useremail, password, accountType, givenName, familyName,
							getGCMPushToken(c), getLatitude(),
							getLongitude(), gender, dob, phoneNo, membershipId, membershipPassword, acceptEmailNotifications);
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						SUser user = jsonResponse.data;
						if (user != null) {
							user.setPassword(password);
						}
						if (SUser.verifyUser(user)) {
							SClientManager.getInstance().signIn(c, user);
							getch(c).updateConfigration(ServiceType.GetActiveCampaigns.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveRewards.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), "0");
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	public AsyncTask requestUpdateUserProfile(final Context c, final String newPassword,
			final String givenName, final String familyName,
			final SUser.Gender gender, final Date dob, final String phoneNumber,
			final String membershipId, final String membershipPassword, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				try {
					GResponse<SUser> jsonResponse = getsh(c).requestUpdateUserProfile(c,
							getch(c).getUser(), givenName, familyName, newPassword,
							gender, dob, phoneNumber, membershipId, membershipPassword);
					if (jsonResponse != null
							&& jsonResponse.result == Result.OK) {
						SUser user = getch(c).getUser();
						// Only non-null arguments overwrite the stored values, so callers pass
						// null for fields they are not changing. The date of birth is stored as
						// the string from Utility.getDateAsString.
						if (newPassword != null) {
							user.setPassword(newPassword);
						}
						if (givenName != null) {
							user.setGivenName(givenName);
						}
						if (familyName != null) {
							user.setFamilyName(familyName);
						}
						if (gender != null) {
							user.setGender(gender);
						}
						if (dob != null) {
							user.setDob(Utility.getDateAsString(dob));
						}
						if (phoneNumber != null) {
							user.setPhoneNo(phoneNumber);
						}
						if (membershipId != null) {
							user.setMembershipId(membershipId);
						}
						SUser updatedUserInfo = jsonResponse.data;
						if (updatedUserInfo != null && updatedUserInfo.getMermbershipInfo() != null) {
							SUser.MembershipInfo memberInfo = updatedUserInfo.getMermbershipInfo();
							if (memberInfo.getId() != 0 && memberInfo.getAccess() != null && memberInfo.getAccess().length() > 0) {
								user.updateMembershipInfo(memberInfo);
							}
						}
						if (SUser.verifyUser(user)) {
							SClientManager.getInstance().signIn(c, user);
							getch(c).updateConfigration(ServiceType.GetActiveCampaigns.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveRewards.name(), "0");
							getch(c).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), "0");
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	/**
	 * After the server accepts the change, each entry is copied onto the stored user and then
	 * removed from the caller's map through the iterator, so the maps passed in are empty on
	 * success.
	 */
	public  AsyncTask requestUpdateUserPreference(
			final Context c,
			final ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences,
			final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				SUser user = getch(c).getUser();
				try {
					GResponse<ResponseData> jsonResponse = getsh(c).requestUpdateUserPreference(c, user,
							getch(c).getGCMPushToken(), preferences);
					if (jsonResponse != null && jsonResponse.result == Result.OK) {
						for(HashMap<SUser.Preference, SUser.PreferenceStatus> p : preferences) {
							Iterator<Map.Entry<Preference, PreferenceStatus>> it = p.entrySet().iterator();
						    while (it.hasNext()) {
						        Map.Entry<Preference, PreferenceStatus> pairs = (Map.Entry<Preference, PreferenceStatus>)it.next();
						        user.setPreferenceStatus(pairs.getKey(), pairs.getValue());
						        it.remove(); 
						    }
						}
						getch(c).updateUser(user);
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}
	

	/**
	 * Sends the image as Base64 with the MEMBER_PROFILE type and the membership id, so it needs a
	 * user with membership info. The returned URL is saved on that membership info.
	 */
	public AsyncTask uploadUserProfileImage(final Context c, final byte[] imageByteArray, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				SUser user = getch(c).getUser();
				try {
					String encodedBase64Image = Base64.encodeToString(
							imageByteArray, Base64.DEFAULT);
					SUser.MembershipInfo membershipInfo = user.getMermbershipInfo();
					GResponse<GUploadImage> jsonResponse = getsh(c).requestUploadImage(c,
							user, UploadImageType.MEMBER_PROFILE, encodedBase64Image, membershipInfo.getId());
					String profileImageUrl = null;
					if (jsonResponse != null
							&& jsonResponse.result == Result.OK) {
						if (jsonResponse.data.image == null
								|| jsonResponse.data.image.length() <= 0) {
							// An OK reply without an image URL is treated as a failure, and
							// nothing is saved.
							return Response.unKnownErrorRespnse();
						} else {
							profileImageUrl = jsonResponse.data.image;
							membershipInfo.setImage(profileImageUrl);
							getch(c).updateUser(user);	
						}
					}
					Response response = new Response(jsonResponse);
					// The URL is added to the response map under "imageURL" only when the response
					// was successful and has a map.
					if (response.success && profileImageUrl != null && response.result != null) {
						response.result.put("imageURL", profileImageUrl);
					}
					return (response);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	/**
	 * Same flow as uploadUserProfileImage but with the MAIN_PROFILE type and no membership id; the
	 * URL is saved on the user itself.
	 */
	public AsyncTask uploadProfileImage(final Context c, final byte[] imageByteArray, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				SUser user = getch(c).getUser();
				try {
					String encodedBase64Image = Base64.encodeToString(
							imageByteArray, Base64.DEFAULT);
					GResponse<GUploadImage> jsonResponse = getsh(c).requestUploadImage(c,
							user, UploadImageType.MAIN_PROFILE, encodedBase64Image, null);
					String profileImageUrl = null;
					if (jsonResponse != null
							&& jsonResponse.result == Result.OK) {
						if (jsonResponse.data.image == null
								|| jsonResponse.data.image.length() <= 0) {
							return Response.unKnownErrorRespnse();
						} else {
							profileImageUrl = jsonResponse.data.image;
							user.setProfileImageUrl(profileImageUrl);
							getch(c).updateUser(user);	
						}
					}
					Response response = new Response(jsonResponse);
					if (response.success && profileImageUrl != null && response.result != null) {
						response.result.put("imageURL", profileImageUrl);
					}
					return (response);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}

	/**
	 * Forwards the request for a password reset email and returns the wrapped reply; no local
	 * state changes.
	 */
	public AsyncTask requestForgetPassword(final Context c, final String userEmail, final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {

			@Override
			public Response run() {
				try {
					GResponse<ResponseData> jsonResponse = getsh(c).requestForgotPassword(c, userEmail);
					if (jsonResponse != null) {
						if (jsonResponse.result == Result.OK) {
							
						}
					}
					return new Response(jsonResponse);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}



	/**
	 * Sends the reset token and new password and returns the wrapped reply; the stored user is not
	 * updated here.
	 */
	public AsyncTask requestResetPassword(final Context c,
			final String token,
			final String newPassword,
			final AsyncTaskListner listner) {
		final AsyncTask asyncTask = new AsyncTask(new RequestRunable() {
			@Override
			public Response run() {
				try {
					GResponse<ResponseData> data = getsh(c)
							.requestRestPassword(c, token, newPassword);
					if (data != null) {
						if (data.result == Result.OK) {
						} else {
						}
					}
					return new Response(data);
				} catch (Exception e) {
					return Response.errorResponseFor(e);
				}
			}
		}, listner);
		asyncTask.execute((Void) null);
		return asyncTask;
	}


	
	public String getUserDefault(Context c, String key) {
		return getch(c).getConfigration(PRIVATE_CONFIG_KEY_PREFIX + key);
	}

	public void setUserDefault(Context c, String key, String value) {
		getch(c).updateConfigration(PRIVATE_CONFIG_KEY_PREFIX + key, value);
	}

	/**
	 * The cache is replaced only when the map serialises to JSON, so storage and memory stay in
	 * step.
	 */
	private void setServerDefaults(Context c, HashMap<String, String> defaults) {
		String json = Utility.getJson(defaults);
		if (json != null) {
			getch(c).updateConfigration(PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX, json);
			_serverDefaults = defaults;
		}
	}

	/**
	 * Parses the stored JSON once and caches the map. A parse failure or missing value gives an
	 * empty map, so callers never receive null.
	 */
	private HashMap<String, String> serverDefaults(Context c) {
		if (_serverDefaults == null) {
			String serverDefaultsJson = getch(c).getConfigration(PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX);
			if (serverDefaultsJson != null) {
				try {
					Gson gson = new Gson();
					Type typeOfSrc = new TypeToken<HashMap<String, String>>(){}.getType();
					_serverDefaults = gson.fromJson(serverDefaultsJson, typeOfSrc);	
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}	
		}
		if (_serverDefaults == null) {
			_serverDefaults = new HashMap<String, String>();
		}
		return _serverDefaults;
	}

	/**
	 * Returns null for keys the server has not sent; capCountForKey relies on this to fall back to
	 * its built-in defaults.
	 */
	public String getServerDefault(Context c, String key) {
		String value = null;
		HashMap<String, String> map = serverDefaults(c);
		if (map != null && map.containsKey(key)) {
			String oldValue = map.get(key);
			value = map.get(key);
		} 
		return value;
	}
	
	/**
	 * New configuration values are merged over the existing defaults, and a key sent again
	 * overwrites its old value. The sync time advances only when the reply has at least one
	 * configuration, and an OK reply with none still returns true.
	 */
	public synchronized boolean updateServerConfigrations(Context c) {
		ServiceType serviceType = ServiceType.GetConfigurations;
		String lastSyncTime = getch(c).getConfigration(serviceType.name());
		GResponse<GGetConfigrations> jsonResponse = null;
		try {
			jsonResponse = getsh(c).requestServerConfigrations(c, lastSyncTime);
		} catch (Exception e) {

		}
		if (jsonResponse == null) {
			return false;
		}
		if (jsonResponse.result == Result.NOK) {
			return false;
		} 
		
		if (jsonResponse.data != null && jsonResponse.data.configurations != null && jsonResponse.data.configurations.size() > 0) {
			HashMap<String, String> defaults = serverDefaults(c);
			defaults.putAll(jsonResponse.data.configurations);
			setServerDefaults(c, defaults);
			if (jsonResponse.data.lastSyncTime != null) {
				getch(c).updateConfigration(serviceType.name(), jsonResponse.data.lastSyncTime);
			}
		}
		return true;
	}

	/**
	 * Clears user-specific and campaign data, along with their sync times and the push token
	 * entry, before exporting, so the exported database holds none of them.
	 */
	public boolean exportDb(Context c, String sdCardPath) {
		signOut(c);
		setUserDefault(c, "CURRENT_SELECTED_LOCATION_KEY", null);
		getch(c).deleteAll(DbTable.CAMPAIGN);
		getch(c).updateConfigration(ServiceType.GetActiveCampaigns.name(), null);
		getch(c).updateConfigration(ServiceType.GetActiveRewards.name(), null);

		getch(c).deleteAll(DbTable.FEATURED_CAMPAIGN);
		getch(c).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), null);

		getch(c).deleteAll(DbTable.EVENT);
		getch(c).updateConfigration(ServiceType.GetActiveEventCampaigns.name(), null);
		
		getch(c).deleteAll(DbTable.COUPON);
		getch(c).updateConfigration(ServiceType.GetCoupons.name(), null);

		getch(c).updateConfigration("GCM_PUSH_TOKEN_ENTITY_KEY", null);
		// Without a path, the file goes to SCACHE/mimelor.sqlite on external storage.
		if (sdCardPath == null) {
			File cacheDir = new File(Environment.getExternalStorageDirectory(), "SCACHE");
			sdCardPath = cacheDir.getAbsolutePath() + "/mimelor.sqlite";
		}
		return getch(c).exportDb(c, sdCardPath);
	}	
	
	/**
	 * Callback for requestUserWallets; onCompleteRequest receives the wallets read from the store
	 * after the request.
	 */
	public static interface GetWalletListner {
		public void onStartRequest();
		public void onCompleteRequest(ArrayList<SUser.Wallet> wallets);
	}
	
	/**
	 * Callback for requestUpdateUserWalletTransactions; onCompleteRequest receives whether the
	 * sync stored new data.
	 */
	public static interface UpdateWalletTransactionsListner {
		public void onStartRequest();
		public void onCompleteRequest(boolean success);
	}
}
