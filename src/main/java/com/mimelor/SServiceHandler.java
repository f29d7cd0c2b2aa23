/*
 * Builds, signs and sends requests to a remote JSON service, then turns each reply into a typed
 * GResponse wrapper. Each request method gets a fresh PostBody from getParams for one ServiceType,
 * fills in its params, and passes it to requestService. requestService adds the push token,
 * session id, an MD5 auth hash and the signed-in user id, then posts over HTTP or HTTPS. The
 * method parses the returned JSON with Gson and hands the result to processResponse, which stores
 * a new session id or clears the session and signs out. Session and user state live in the
 * SClientManager singleton, so every request both reads it and may change it. SAsyncTask runs a
 * task on a new thread and reports back to a listener, on an Activity's UI thread when one is
 * given.
 */
package com.mimelor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DateTimeSerializer;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.PostBody.MembershipParams;
import com.mimelor.internal.PostBody.SParams;
import com.mimelor.internal.ServiceResponse;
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
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.PaymentMethod;
import com.mimelor.model.SCategory;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;
import com.mimelor.model.SUser.Gender;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

class SServiceHandler {

	/**
	 * Default timeout handed to Utility's POST helpers for ordinary requests. The four 60000
	 * constants below give coupon creation, redemption, payment and payment confirmation three
	 * times this allowance (3 × 20000 = 60000).
	 */
	public static final int TIMEOUT = 20000;
	public static final int CREATE_COUPON_SERVICE_TIMEOUT = 60000;
	public static final int REDEEM_SERVICE_TIMEOUT = 60000;
	public static final int MAKE_PAYMENT_SERVICE_TIMEOUT = 60000;
	public static final int CONFIRM_PAYMENT_SERVICE_TIMEOUT = 60000;
	
	final static boolean isSessionBased = true;
	/**
	 * processResponse compares a reply's error code with this value. On a match it clears the
	 * stored session id and signs the user out.
	 */
	final static Integer SESSION_TIME_OUT_ERROR_CODE = 108;
	
	/**
	 * getParams copies appId and deviceId into the header of every PostBody it creates.
	 */
	private final String appId;
	/**
	 * Part of the auth hash on every request, and the key that encrypts passwords before they are
	 * put in params.
	 */
	private final String privateKey;
	/**
	 * requestService posts to this URL. Whether it contains "https" decides which POST helper is
	 * used.
	 */
	private final String accessUrl;
	private final String accessUrlSecondary;
	/**
	 * The first input to the auth hash, and also passed to the POST helpers together with the
	 * request timestamp.
	 */
	private final String publicKey;
	private final String deviceId;
	
	private static final String TAG = "SServiceHandler";
	
	
	/**
	 * Only stores the values. No request is made and nothing is checked here, so bad URLs or keys
	 * show up only on the first call.
	 */
	public SServiceHandler(String accessUrl, String accessUrlSecondary,  
			String appId, String privateKey, String publicKey, String deviceId) {
		this.appId = appId;
		this.privateKey = privateKey;
		this.accessUrl = accessUrl;
		this.accessUrlSecondary = accessUrlSecondary;
		this.publicKey = publicKey;
		this.deviceId = deviceId;
	}
	/**
	 * Common send path for every request method. The order matters: fill the token and session,
	 * check the network, hash the params, add the user id, serialize, then post. It returns the
	 * raw reply text, or the network exceptions listed in the throws clause.
	 */
	private String requestService(Context c, PostBody requestBody, 
			int timeout) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		
		//Pre processing
		if (requestBody.params.token == null) {
			// A token the caller already set is kept, as in reset password, device registration,
			// sign-up or payment confirmation. Only an empty slot is filled with the device push
			// token.
			requestBody.params.token = SClientManager.getInstance().getGCMPushToken(c);
		}
		// The stored session id always overwrites whatever the body held, so callers cannot choose
		// the session a request runs under.
		requestBody.sessId = SClientManager.getInstance().getSessionId(c);
		
		//Check for network
		if (!Utility.isConnectedToInternet(c)) {
			// Thrown before any hashing or I/O, so an offline call leaves the body partly filled
			// but sends nothing.
			throw new NoInternetConnectionException();
		}

		// This single timestamp string is both hashed into auth and passed to the POST helper, so
		// the two must come from the same Date.
		Date date = new Date();
		String timeStr = Utility.getDateAsString(date);
		
		// auth = MD5 of publicKey + privateKey + the params JSON + timeStr. Only params are
		// hashed, so sessId, auth and endUserId on the body stay outside the signature. Any change
		// to params after this line would make the hash stale.
		String auth = Utility.getMD5String(publicKey + privateKey + requestBody.getParamsJson() + timeStr);
		requestBody.auth = auth;
		
		// When someone is signed in, their id from SClientManager is sent, whatever user object
		// the calling method received.
		if (SClientManager.getInstance().isSignedIn(c)) {
			requestBody.endUserId = 
					SClientManager.getInstance().getUserId(c);
		}
		
		// The whole body is serialized only now, after auth and endUserId are set, so both appear
		// in the sent JSON.
		String requestBodyStr = Utility.getJson(requestBody);
		
		String responseStr = null;
		
		Log.d(TAG, "Requesting . . .");
		
		
		// A substring test: any accessUrl containing "https" anywhere uses the HTTPS helper, which
		// also receives the Context. Every other URL uses the plain POST helper.
		if (accessUrl.contains("https")) {
			responseStr = Utility.makeHttpsPOSTRequest(c, accessUrl, requestBodyStr, timeStr, publicKey, timeout);
		} else {
			responseStr = Utility.makePOSTRequest(accessUrl, requestBodyStr, timeStr, publicKey, timeout);
		}
		Log.d(TAG, "response . . . received");
		
		return responseStr;
	}
	
	/**
	 * Returns a new PostBody carrying appId, the wire service name and deviceId. It returns null
	 * for a null type. Every enum constant has a case in serviceName, so a non-null type always
	 * yields a body.
	 */
	private PostBody getParams(ServiceType type) {

		if (type != null) {
			String serviceName = type.serviceName();
			if (serviceName != null) {
				PostBody parms = new PostBody(appId, serviceName, deviceId);
				//Special cases
				if (type == ServiceType.GetActiveRewards) {
					parms.params.type = SCampaign.Type.REWARD.name();
				}
				return parms;
			}
		}
		return null;
	}

	/**
	 * Returns true only for an OK result that carries a session id, which then replaces the stored
	 * one. The session timeout code clears the session and signs out. Every other case returns
	 * false and changes nothing: a null response, OK without a sessid, or any other error. Every
	 * call in this class discards the return value.
	 */
	public <T> boolean processResponse(Context c, GResponse<T> response) {
		boolean success = false;
		if (response != null) {
			if (response.result == Result.OK && response.sessid != null) {
				SClientManager.getInstance().setSessionId(c, response.sessid);
				success = true;
			} else if (response.error != null && response.error.code == SESSION_TIME_OUT_ERROR_CODE) {
				SClientManager.getInstance().setSessionId(c, null);
				SClientManager.getInstance().signOut(c);
			}
			
		}
		return success;
	}
	
	public void attachUserInfo(SUser user, PostBody postBody) {
	}

	/**
	 * Shared fetch for the list services that take a lastSyncTime. Only six service types pass the
	 * guard. The Class argument picks a TypeToken, and the cast to GResponse<GData<T>> is
	 * unchecked. The caller must therefore pair a matching type and class, for example
	 * GetCategories with SCategory.class.
	 */
	protected <T> GResponse<GData<T>> requestData(Context c, String lastSyncTime, 
			ServiceType type, Class<T> classType) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		GResponse<GData<T>> response = null;
		
		if (type != ServiceType.GetActiveCampaigns &&
				type != ServiceType.GetActiveRewards && 
				type != ServiceType.GetCategories && 
				type != ServiceType.GetActiveEventCampaigns && 
				type != ServiceType.GetActiveFeaturedCampaigns &&
				type != ServiceType.GetMerchants) {
			// Locations come back in a different wrapper, so this call points callers to
			// requestLocationOutletData instead of parsing with GData.
			if (type == ServiceType.GetLocations) {
				// Log.wtf with a new Throwable records the caller's stack trace along with the
				// message. The method then returns null without touching the network.
				Log.wtf(TAG, "Use other method for getLocaitons : " + type.name(), new Throwable());
			} else {
				Log.wtf(TAG, "Not a get service: " + type.name(), new Throwable());
			}
			return null;
		}

		
		//Response wrapper classes
		Type typeOfSrc = null;
		// An anonymous TypeToken subclass keeps the full generic type that erasure would drop from
		// classType, so Gson can build the nested element objects.
		if (classType == SCampaign.class) {
			typeOfSrc = new TypeToken<GResponse<GData<SCampaign>>>(){}.getType();
			
		} else if (classType == SCategory.class) {
			typeOfSrc = new TypeToken<GResponse<GData<SCategory>>>(){}.getType();
			
		} else if (classType == SEvent.class) {
			typeOfSrc = new TypeToken<GResponse<GData<SEvent>>>(){}.getType();
			
		} else  if (classType == SMerchant.class) {
			typeOfSrc = new TypeToken<GResponse<GData<SMerchant>>>(){}.getType();
		} else  if (classType == SFeaturedCampaign.class) {
			typeOfSrc = new TypeToken<GResponse<GData<SFeaturedCampaign>>>(){}.getType();
		} else if (classType != null) {
			Log.wtf(TAG, "requestData: Not applicable for : " + classType.getName(), new Throwable());
		} else {
			Log.wtf(TAG, "requestData: Not applicable", new Throwable());
		}
		
		PostBody postbody = getParams(type);
		postbody.params.lastSyncTime = lastSyncTime;
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		try {
			// A Date adapter is registered here, so dates in these list replies are read by
			// DateTimeSerializer. The coupon, payment and user methods further down use a plain
			// Gson.
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			
			response = (GResponse<GData<T>>) gson.create().
					fromJson(json, typeOfSrc);
			processResponse(c, response);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}
	
		
		return response;
	}


	/**
	 * The locations reply has its own wrapper, GDataLocationOutlet, not GData<T>, so it gets a
	 * dedicated method with the same send-parse-process steps. Parse failures are swallowed
	 * silently and give null.
	 */
	protected GResponse<GDataLocationOutlet> requestLocationOutletData(Context c, String lastSyncTime) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		
		PostBody postbody = getParams(ServiceType.GetLocations);
		postbody.params.lastSyncTime = lastSyncTime;
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GDataLocationOutlet> response = null;
		Type typeOfSrc = new TypeToken<GResponse<GDataLocationOutlet>>(){}.getType();
		
		try {
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			
			response = gson.create().
					fromJson(json, typeOfSrc);
			processResponse(c, response);
		} catch (Exception e) {
			//Do nothing
			response = null;
		}
	
		
		return response;
	}
	
	
	/**
	 * Sends the same "GetActiveEventCampaigns" service as requestData does for that type, but
	 * parses the reply into GGetEventCampaigns instead of GData<SEvent>.
	 */
	protected GResponse<GGetEventCampaigns> requestEventCampaigns(Context c, String lastSyncTime) 
			throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

		PostBody postbody = getParams(ServiceType.GetActiveEventCampaigns);
		
		postbody.params.lastSyncTime = lastSyncTime;
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GGetEventCampaigns> response = null;
		Type typeOfSrc = new 
				TypeToken<ServiceResponse.GResponse<GGetEventCampaigns>>() {}.getType();
		
		try {
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			
			response = gson.create().
					fromJson(json, typeOfSrc);
			processResponse(c, response);
		} catch (Exception e) {
			//Do nothing
			response = null;
		}
	
		return response;
	}
	
	
	/**
	 * A null user throws NotSignedInException before any body is built or the network is checked.
	 * The user id actually sent is the one requestService reads from SClientManager.
	 */
	protected GResponse<GGetCoupons> requestCoupons(Context c, String lastSyncTime, SUser user) 
		throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		ServiceType type = ServiceType.GetCoupons;
		PostBody postbody = getParams(type);
		attachUserInfo(user, postbody);
		postbody.params.lastSyncTime = lastSyncTime;
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GGetCoupons> response = null;
		Type typeOfSrc = new 
				TypeToken<ServiceResponse.GResponse<GGetCoupons>>() {}.getType();
		
		try {
			GsonBuilder gson = new GsonBuilder();
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			
			response = gson.create().
					fromJson(json, typeOfSrc);
			processResponse(c, response);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		
		return response;
	}
	

	/**
	 * Asks for the signed-in user's wallets without a lastSyncTime, unlike
	 * requestWalletTransactions. A null user throws NotSignedInException first.
	 */
	protected GResponse<GGetWallets> requestGetUserWallets(Context c, SUser user) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.GetWallets;
			PostBody postbody = getParams(type);
			
			attachUserInfo(user, postbody);
			
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<GGetWallets> response = null;
			Type typeOfSrc = new 
					TypeToken<ServiceResponse.GResponse<GGetWallets>>() {}.getType();
			
			try {
				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
				
				response = gson.create().
						fromJson(json, typeOfSrc);
				processResponse(c, response);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		}

	/**
	 * Fetches wallet transactions since lastSyncTime, parsing dates with DateTimeSerializer. A
	 * null user throws before anything is sent.
	 */
	protected GResponse<GGetWalletTransactions> requestWalletTransactions(Context c, String lastSyncTime, 
			SUser user) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.GetWalletTransactions;
			PostBody postbody = getParams(type);
			
			attachUserInfo(user, postbody);
			
			postbody.params.lastSyncTime = lastSyncTime;
			
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<GGetWalletTransactions> response = null;
			Type typeOfSrc = new 
					TypeToken<ServiceResponse.GResponse<GGetWalletTransactions>>() {}.getType();
			
			try {
			

				GsonBuilder gson = new GsonBuilder();
				gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
				
				response = gson.create().
						fromJson(json, typeOfSrc);
				processResponse(c, response);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
				
			return response;
		}

	/**
	 * Sends campaign id, payment method and position, and waits up to the longer
	 * CREATE_COUPON_SERVICE_TIMEOUT. The reply is parsed with a plain Gson that has no Date
	 * adapter, and parse failures are logged and return null.
	 */
	protected GResponse<GCreateCoupon> requestCreateCoupon(Context c, SUser user, Integer campaignId, 
			PaymentMethod paymentMethod, Double latitude, Double longitude) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.CreateCoupon;
			PostBody postbody = getParams(type);			
			attachUserInfo(user, postbody);
					
			postbody.params.campaignId = campaignId;
			postbody.params.paymentMethod = paymentMethod;
			postbody.params.longitude = longitude;
			postbody.params.latitude = latitude;
			
			//Request the service
			String json = requestService(c, postbody, CREATE_COUPON_SERVICE_TIMEOUT);
			GResponse<GCreateCoupon> response = null;
			Type typeOfSrc = new 
					TypeToken<ServiceResponse.GResponse<GCreateCoupon>>() {}.getType();
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				processResponse(c, response);
			} catch (Exception e) {
				Log.e(TAG, "requestCreateCoupon: unable to parse response", e);
				response = null;
			}

			return response;
		}

	/**
	 * Redeems a coupon for the signed-in user. The Date is formatted by Utility.getDateAsString,
	 * the same formatter requestService uses for the auth timestamp.
	 */
	protected GResponse<ResponseData> requestRedeemCoupon(Context c, SUser user, Integer couponId, String redemptionCode, 
			Date timestamp, Double longitude, Double latitude) 
		throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		ServiceType type = ServiceType.RedeemCoupon;
		PostBody postbody = getParams(type);			
		attachUserInfo(user, postbody);
		
		postbody.params.couponId = couponId;
		postbody.params.redemptionCode = redemptionCode;
		postbody.params.longitude = longitude;
		postbody.params.latitude = latitude;
		postbody.params.timestamp = Utility.getDateAsString(timestamp);
		
		//Request the service
		String json = requestService(c, postbody, REDEEM_SERVICE_TIMEOUT);
		GResponse<ResponseData> response =  null;
		Type typeOfSrc = new 
				TypeToken<ServiceResponse.GResponse<ResponseData>>() {}.getType();
		

		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			
			response = null;
		}

		return response;
	}
	
	/**
	 * Sends a RedeemCoupon request built from a saved SParams. Credentials travel in params
	 * instead of coming from a user object, so no sign-in check is made here. Every field is
	 * copied unchanged, and the timestamp is expected to be an already formatted string, not a
	 * Date.
	 */
	protected GResponse<ResponseData> requestRedeemOfflineCoupon(Context c, SParams params) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		
		ServiceType type = ServiceType.RedeemCoupon;
		PostBody postbody = getParams(type);			
		
		postbody.params.userEmail = params.userEmail;
		postbody.params.password = params.password;
		postbody.params.accountType = params.accountType;
		
		postbody.params.couponId = params.couponId;
		postbody.params.redemptionCode = params.redemptionCode;
		postbody.params.longitude = params.longitude;
		postbody.params.latitude = params.latitude;
		postbody.params.timestamp = params.timestamp;
		
		//Request the service
		String json = requestService(c, postbody, REDEEM_SERVICE_TIMEOUT);
		GResponse<ResponseData> response =  null;
		Type typeOfSrc = new 
				TypeToken<ServiceResponse.GResponse<ResponseData>>() {}.getType();
		

		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			
			response = null;
		}

		return response;
	}
	
	
	/**
	 * Sends only the campaign id for the RevokeCouponPurchase service, with the default timeout. A
	 * null user throws NotSignedInException first.
	 */
	protected GResponse<ResponseData> requestRevokePurchaseCoupon(Context c, SUser user, 
			Integer campaignId) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.RevokeCouponPurchase;
			PostBody postbody = getParams(type);			
			attachUserInfo(user, postbody);
			
			postbody.params.campaignId = campaignId;
			
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<ResponseData> response =  null;
			Type typeOfSrc = new 
					TypeToken<ServiceResponse.GResponse<ResponseData>>() {}.getType();

			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				Log.e(TAG, "requestRevokePurchaseCoupon: unable to parse response", e);
				response = null;
			}

			return response;
		}

	/**
	 * Sends the transaction id and payment method, allowing MAKE_PAYMENT_SERVICE_TIMEOUT for the
	 * reply. A null user throws before anything is sent.
	 */
	protected GResponse<GMakePaymentCoupon> requestMakePaymentCoupon(Context c, SUser user, Integer transactionId,  
			PaymentMethod paymentMethod) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.MakePaypalPayment;
			PostBody postbody = getParams(type);			
			attachUserInfo(user, postbody);
					
			postbody.params.transactionId = transactionId;
			postbody.params.paymentMethod = paymentMethod;
			
			//Request the service
			String json = requestService(c, postbody, MAKE_PAYMENT_SERVICE_TIMEOUT);
			GResponse<GMakePaymentCoupon> response = null;
			Type typeOfSrc = new 
					TypeToken<ServiceResponse.GResponse<GMakePaymentCoupon>>() {}.getType();
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				Log.e(TAG, "requestMakePaymentCoupon: unable to parse response", e);
				response = null;
			}

			return response;
		}

	/**
	 * The caller's token fills params.token. Because it is non-null, requestService keeps it. A
	 * null token would be replaced by the device push token before hashing.
	 */
	protected GResponse<GConfirmPaymentCoupon> requestConfirmPaymentCoupon(Context c, SUser user, Integer transactionId,
			String token, Double longitude, Double latitude) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.ConfirmPaypalPayment;
			PostBody postbody = getParams(type);			
			attachUserInfo(user, postbody);
					
			postbody.params.transactionId = transactionId;
			postbody.params.token = token;
			postbody.params.longitude = longitude;
			postbody.params.latitude = latitude;
			
			//Request the service
			String json = requestService(c, postbody, CONFIRM_PAYMENT_SERVICE_TIMEOUT);
			GResponse<GConfirmPaymentCoupon> response = null;
			Type typeOfSrc = new 
					TypeToken<ServiceResponse.GResponse<GConfirmPaymentCoupon>>() {}.getType();
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				Log.e(TAG, "requestConfirmPaymentCoupon: unable to parse response", e);
				response = null;
			}

			return response;
		}


	/**
	 * The whole followList is sent as followUpdateList exactly as given. The reply carries only a
	 * status ResponseData.
	 */
	protected GResponse<ResponseData> requestSetUserFollow(Context c, SUser user, ArrayList<SFollow> followList) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		ServiceType type = ServiceType.SetUserFollow;
		PostBody postbody = getParams(type);
		
		attachUserInfo(user, postbody);
		postbody.params.followUpdateList = followList;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<ResponseData>>() {}.getType();
		
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			response = null;
		}

		return response;
	}
	
	
	/**
	 * Fetches the follow list with no sync time. Parse failures print a stack trace and return
	 * null.
	 */
	protected GResponse<GGetUserFollow> requestGetUserFollow(Context c, SUser user) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		ServiceType type = ServiceType.GetUserFollowList;
		PostBody postbody = getParams(type);
		
		attachUserInfo(user, postbody);
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GGetUserFollow> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<GGetUserFollow>>() {}.getType();
		
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);

			processResponse(c, response);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}
	

	/**
	 * Needs no sign-in, only the email address. The push token and any stored session are still
	 * added by requestService.
	 */
	protected GResponse<ResponseData> requestForgotPassword(Context c, 
			String userEmail) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.ForgotPassword;
		PostBody postbody = getParams(type);
		postbody.params.userEmail = userEmail;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<ResponseData>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			response = null;
		}

		return response;
	}
	
	/**
	 * The new password is encrypted with privateKey before it enters params, so the auth hash
	 * covers the encrypted form. The reset token takes the token slot, so the push token is not
	 * used here.
	 */
	protected GResponse<ResponseData>requestRestPassword(Context c, 
			String token, String newPassword) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.ResetPassword;
		PostBody postbody = getParams(type);

		String s = Utility.Security.encrypt(newPassword, privateKey);
		postbody.params.newPassword = s;
		
		postbody.params.token = token;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<ResponseData>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			//Do nothing
			response = null;
		}

		return response;
	}
	


	/**
	 * preferences is a list of maps from Preference to PreferenceStatus, sent as given. The
	 * caller's token is kept unless it is null.
	 */
	protected GResponse<ResponseData> requestUpdateUserPreference(Context c, SUser user, String token,  
			ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		ServiceType type = ServiceType.UpdateUserPreference;
		PostBody postbody = getParams(type);
		
		attachUserInfo(user, postbody);
					
		
		postbody.params.token = token;
		postbody.params.preferences = preferences;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<ServiceResponse.GResponse<ResponseData>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			response = null;
		}

		return response;
	}

	/**
	 * Registers a device token and app version. No user check is made, so it works signed out and
	 * gets endUserId only when someone is signed in.
	 */
	protected 	GResponse<ResponseData> requestAddUserDevice(Context c, String token, 
			String version) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.AddUserDevice;
		PostBody postbody = getParams(type);
		postbody.params.token = token;
		postbody.params.version = version;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<ResponseData>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			//Do nothing
			response = null;
		}

		return response;
	}
	

	/**
	 * user may be null here, which is why it throws no NotSignedInException. A tracking call still
	 * goes out when no one is signed in.
	 */
	protected GResponse<ResponseData> requestTrackActivity(Context c, SUser user, 
			TrackActionType actionType, TrackObjectType objectType, 
			Integer objectId, String extraInfo, Double longitude, Double latitude) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.TrackActivity;
		PostBody postbody = getParams(type);
		
		if (user != null) {
			attachUserInfo(user, postbody);
		}
		
		
		
		postbody.params.actionType = actionType;
		postbody.params.objectType = objectType;
		postbody.params.longitude = longitude;
		postbody.params.latitude = latitude;
		
		// For the four link object types, extraInfo becomes the objectId string and the numeric id
		// moves to referenceId.
		if (objectType == TrackObjectType.CAMPAIGN_LINK || 
				objectType == TrackObjectType.EVENT_LINK || 
				objectType == TrackObjectType.MERCHANT_LINK || 
				objectType == TrackObjectType.LOCATION_LINK) {
			postbody.params.objectId = extraInfo;
			postbody.params.referenceId = objectId;
		} else {
			// String concatenation turns the Integer into text: objectId 42 becomes "42", and a
			// null objectId becomes the four-letter string "null".
			postbody.params.objectId = "" + objectId;
		}
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<ResponseData>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			//Do nothing
			response = null;
		}

		return response;
	}

	/**
	 * Copies the contact form fields into params one to one. No sign-in check is made.
	 */
	protected GResponse<ResponseData> requestContactUs(Context c, String title, String name, 
			String email, String inquirytype, String details, String phoneno, Integer locationId) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.ContactUs;
		PostBody postbody = getParams(type);
		
		postbody.params.title = title;
		postbody.params.name = name;
		postbody.params.email = email;
		postbody.params.inquirytype = inquirytype;
		postbody.params.details = details;
		postbody.params.phoneno = phoneno;
		postbody.params.locationId = locationId;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<ResponseData> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<ResponseData>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			response = null;
		}

		return response;
	}
	

	/**
	 * The password is encrypted with privateKey before sending. deviceId is also set inside
	 * params, in addition to the copy getParams put in the header.
	 */
	protected GResponse<SUser> requestSignIn(Context c, String useremail, String password,
			SUser.AccountType accountType) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.SignIn;
		PostBody postbody = getParams(type);
		postbody.params.userEmail = useremail;
		postbody.params.password = Utility.Security.encrypt(password, privateKey);
		postbody.params.accountType = accountType;
		
		postbody.params.deviceId = deviceId;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<SUser> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<SUser>>() {}.getType();
		
	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	/**
	 * The deviceId parameter shadows the field, so the value placed in params is the caller's, not
	 * the one given to the constructor. The header copy from getParams still uses the field.
	 */
	protected GResponse<SUser> requestGetUserDetails(Context c, String useremail, String password,
			SUser.AccountType accountType, String token, String deviceId) 
			throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
			ServiceType type = ServiceType.GetUserDetails;
			PostBody postbody = getParams(type);
			postbody.params.userEmail = useremail;
			postbody.params.password = Utility.Security.encrypt(password, privateKey);
			postbody.params.accountType = accountType;
			postbody.params.token = token;
			postbody.params.deviceId = deviceId;
			
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<SUser> response = null;
			Type typeOfSrc = new 
					TypeToken<GResponse<SUser>>() {}.getType();
			
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		}

	/**
	 * Unlike requestSignIn, this method does not call encrypt, so the password goes into params as
	 * passed. params.endUserId here is the caller's argument and is separate from the header
	 * endUserId that requestService sets.
	 */
	protected GResponse<SUser> requestCheckUserCredentials(Context c, String useremail, String password,
			SUser.AccountType accountType, String token, String deviceId, 
			String memberGroupId, Integer endUserId) 
			throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
			ServiceType type = ServiceType.CheckUserCredentials;
			PostBody postbody = getParams(type);
			postbody.params.userEmail = useremail;
			
			postbody.params.password = password;
			postbody.params.accountType = accountType;
			postbody.params.token = token;
			postbody.params.deviceId = deviceId;
			postbody.params.memberGroupId = memberGroupId;
			postbody.params.endUserId = endUserId;
			
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<SUser> response = null;
			Type typeOfSrc = new 
					TypeToken<GResponse<SUser>>() {}.getType();
			
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		}

	
	/**
	 * Sends no credentials, so the server identifies the user only by the session id and endUserId
	 * that requestService adds.
	 */
	protected GResponse<SUser> requestGetUserDetails(Context c) 
			throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException, NotSignedInException {
			ServiceType type = ServiceType.GetUserDetails;
			PostBody postbody = getParams(type);
			
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<SUser> response = null;
			Type typeOfSrc = new 
					TypeToken<GResponse<SUser>>() {}.getType();
			
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}

			return response;
		}

	
	
	/**
	 * Builds a new account request. The password is encrypted, dob is formatted with
	 * getDateAsString, and createsession is set to 1.
	 */
	protected GResponse<SUser> requestCreateUser(Context c, String useremail, String password,
			SUser.AccountType accountType, String givenName, String familyName, 
			String token, Double latitude, Double longitude, 
			Gender gender, Date dob, String phoneNo, 
			String membershipId, String membershipPassword, boolean acceptEmailNotifications) 
		throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		
		ServiceType type = ServiceType.CreateUser;
		PostBody postbody = getParams(type);
		postbody.params.userEmail = useremail;
		
		postbody.params.password = Utility.Security.encrypt(password, privateKey);
		postbody.params.accountType = accountType;
		postbody.params.givenName = givenName;
		postbody.params.familyName = familyName;
		postbody.params.token = token;
		postbody.params.latitude = latitude;
		postbody.params.longitude = longitude;
		postbody.params.gender = gender;
		postbody.params.dob = Utility.getDateAsString(dob);
		postbody.params.phoneno = phoneNo;
		postbody.params.membershipId = membershipId;
		
		// membershipId is always sent. The membership list is added only when both the id and its
		// password are non-null.
		if (membershipId != null && membershipPassword != null) {
			ArrayList<MembershipParams> memInfo = new ArrayList<MembershipParams>();
			memInfo.add(new MembershipParams(null, 
					membershipId, membershipPassword));
			postbody.params.membership = memInfo;
		}
		
		postbody.params.createsession = 1;
		
		//Notification
		HashMap<Preference, SUser.PreferenceStatus> pref = new
				HashMap<Preference, SUser.PreferenceStatus>();
		// Exactly one preference map goes out with sign-up: CLIENT_NOTIFICATION set to EMAIL when
		// true, or DISABLE when false.
		if (acceptEmailNotifications) {
			pref.put(Preference.CLIENT_NOTIFICATION, PreferenceStatus.EMAIL);
		} else {
			pref.put(Preference.CLIENT_NOTIFICATION, PreferenceStatus.DISABLE);
		}
		postbody.params.preferences = new ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>>();
		postbody.params.preferences.add(pref);
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<SUser> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<SUser>>() {}.getType();

	
		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {
			
			response = null;
		}

		return response;
	}
	
	
	/**
	 * Updates profile fields for the signed-in user. A null user throws before anything is built.
	 */
	protected GResponse<SUser> requestUpdateUserProfile(Context c, SUser user, 
			String givenName, String familyName, String newPassword, 
			Gender gender, Date dob, String phoneNo, String membershipId, String membershipPassword) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			ServiceType type = ServiceType.UpdateUserDetails;
			PostBody postbody = getParams(type);

			attachUserInfo(user, postbody);
			postbody.params.givenName = givenName;
			postbody.params.familyName = familyName;
			
			// An empty or null newPassword leaves the newPassword field unset, so the request
			// carries no password change.
			if (newPassword != null && !newPassword.equals("")) {
				postbody.params.newPassword = Utility.Security.encrypt(newPassword, privateKey);
			}
			
			postbody.params.gender = gender;
			postbody.params.dob = Utility.getDateAsString(dob);
			postbody.params.phoneno = phoneNo;
			
			postbody.params.membershipId = membershipId;
			
			// As in requestCreateUser, membershipId goes out alone unless a membership password is
			// also given, which adds the membership list.
			if (membershipId != null && membershipPassword != null) {
				ArrayList<MembershipParams> memInfo = new ArrayList<MembershipParams>();
				memInfo.add(new MembershipParams(null, 
						membershipId, membershipPassword));
				postbody.params.membership = memInfo;
			}
			//Request the service
			String json = requestService(c, postbody, TIMEOUT);
			GResponse<SUser> response = null;
			Type typeOfSrc = new 
					TypeToken<GResponse<SUser>>() {}.getType();
			
		
			try {
				Gson gson = new Gson();
				response = gson.fromJson(json, typeOfSrc);
				
				processResponse(c, response);
			} catch (Exception e) {
				response = null;
			}

			return response;
		}

	
	/**
	 * Uploads a base64 image for the signed-in user, with the image type name and an optional
	 * member id.
	 */
	protected GResponse<GUploadImage> requestUploadImage(Context c, SUser user, 
				UploadImageType imageType, String base64Image, Integer membershipId) 
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		ServiceType type = ServiceType.UploadImage;
		PostBody postbody = getParams(type);
		
		attachUserInfo(user, postbody);
		
		postbody.params.image = base64Image;
		
		if (imageType != null) {
			// params.type takes the enum name, for example "MAIN_PROFILE". A null imageType leaves
			// it unset.
			postbody.params.type = imageType.name();
		}
		
		// The member id is sent as a string under "memberid", so 7 becomes "7". Without an id,
		// addtlparams stays unset.
		if (membershipId != null) {
			postbody.params.addtlparams = new HashMap<String, String>();
			postbody.params.addtlparams.put("memberid", "" + membershipId);
		}
		
		
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GUploadImage> response = null;
		Type typeOfSrc = new 
				TypeToken<GResponse<GUploadImage>>() {}.getType();
		

		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);
			
			processResponse(c, response);
		} catch (Exception e) {

			//Do nothing
			response = null;
		}

		return response;
	}

	/**
	 * Fetches address metadata with no extra params and no sign-in check.
	 */
	protected GResponse<GGetAddressMetaData> requestGetAddressMetaData(Context c)
			throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.GetAddressMetaData;
		PostBody postbody = getParams(type);

		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GGetAddressMetaData> response = null;
		Type typeOfSrc = new 
					TypeToken<GResponse<GGetAddressMetaData>>() {}.getType();


		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);

			processResponse(c, response);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	
	/**
	 * Fetches server configuration changed since lastSyncTime, parsed with a plain Gson.
	 */
	protected GResponse<GGetConfigrations> requestServerConfigrations(Context c, String lastSyncTime)
			throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		ServiceType type = ServiceType.GetConfigurations;
		PostBody postbody = getParams(type);

		postbody.params.lastSyncTime = lastSyncTime;
		
		//Request the service
		String json = requestService(c, postbody, TIMEOUT);
		GResponse<GGetConfigrations> response = null;
		Type typeOfSrc = new 
					TypeToken<GResponse<GGetConfigrations>>() {}.getType();


		try {
			Gson gson = new Gson();
			response = gson.fromJson(json, typeOfSrc);

			processResponse(c, response);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}
	
	/**
	 * Inner, non-static class, so each task holds a reference to the SServiceHandler that created
	 * it and can only be built from one.
	 */
	public class SAsyncTask {

		private final SAsyncTaskSource mTaskSource;
		private final SAsyncTaskListner mTaskListner;
		
		public SAsyncTask(Context c, SAsyncTaskSource source, SAsyncTaskListner listner) {
			this.mTaskSource = source;
			this.mTaskListner = listner;
		}
		
		public void execute() {
			executeWithResultOnUIThread(null);
		}
		
		/**
		 * Starts a new thread on every call, and each call runs the source again. The listener
		 * always receives -1 as its first argument and a null message.
		 */
		public void executeWithResultOnUIThread(final Activity activity) {
			Thread taskThread = new Thread (new Runnable() {
				
				@Override
				public void run() {
					Object result = null;
					final String message = null;

					int errcode = -1;
					try {
					if (mTaskSource != null) {
						// A null source leaves result null, and the listener is still told the
						// task finished.
						result = mTaskSource.runOnNonUIThread();
					}
					} catch (Exception e) {
						// An exception from the source is handed to the listener as the result
						// object, so listeners must check the result's type to tell failure from a
						// normal value.
						result = e;
					}

					// Final copies let the anonymous Runnable below capture the values, which Java
					// requires for local variables used in inner classes.
					final Object fresult = result;
					final Object fmessage = message;
					final int fresult2 = errcode;
					
					if (mTaskListner != null) {
						if (activity != null) {
							// With an Activity, the callback is posted to its UI thread and runs
							// there after this worker thread has moved on.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTaskListner.taskFinished(fresult2, (String) fmessage, fresult);
								}
							});
						} else {
							// Without an Activity, the listener runs on this worker thread, so it
							// must not touch views.
							mTaskListner.taskFinished(fresult2, message, result);
						}
					}
					
				}
			});
			
			taskThread.start();
		}
		
	}
	

	/**
	 * The work SAsyncTask runs off the UI thread. Its return value, or any exception it throws,
	 * becomes the listener's object argument.
	 */
	public interface SAsyncTaskSource {
		public Object runOnNonUIThread();
	}
	
	/**
	 * Receives the outcome of an SAsyncTask on whichever thread executeWithResultOnUIThread chose.
	 */
	public interface SAsyncTaskListner {
		public void taskFinished(int result, String message, Object object);
	}
	
	/**
	 * Each constant maps to a wire service name through serviceName, which getParams puts in the
	 * PostBody.
	 */
	enum ServiceType {
		CreateUser,
		AddUserDevice,
		GetUserDetails,
		UpdateUserDetails,
		UpdateUserPreference,
		ForgotPassword,
		ResetPassword,
		CheckUserCredentials,
		SignIn,
		GetCoupons,
		CreateCoupon,
		RedeemCoupon,
		RevokeCouponPurchase,
		MakePaypalPayment,
		ConfirmPaypalPayment,
		TrackActivity,
		SetUserFollow,
		GetUserFollowList,
		GetWallets,
		GetWalletTransactions,
		UploadImage,
		GetActiveCampaigns,
		GetActiveRewards,
		GetCategories,
		GetEventCampaignDetails,
		GetActiveEventCampaigns,
		GetEventDetails,
		GetActiveFeaturedCampaigns,
		GetMerchants,
		GetLocations,
		GetAddressMetaData,
		ContactUs,
		GetShareLink,
		GetConfigurations;
		
		/**
		 * Each constant returns its own name except GetActiveRewards, which shares
		 * "GetActiveCampaigns". A constant added without a case here would return null, and
		 * getParams would then return null.
		 */
		private String serviceName() {
			String serviceName = null;
				
			switch (this) {
			case CreateUser:
				serviceName = "CreateUser";
				break;
			case AddUserDevice:
				serviceName = "AddUserDevice";
				break;
			case GetUserDetails:
				serviceName = "GetUserDetails";
				break;
			case UpdateUserDetails:
				serviceName = "UpdateUserDetails";
				break;
			case UpdateUserPreference:
				serviceName = "UpdateUserPreference";
				break;
			case ForgotPassword:
				serviceName = "ForgotPassword";
				break;
			case ResetPassword:
				serviceName = "ResetPassword";
				break;
			case CheckUserCredentials:
				serviceName = "CheckUserCredentials";
				break;
			case SignIn:
				serviceName = "SignIn";
				break;
			case GetCoupons:
				serviceName = "GetCoupons";
				break;
			case CreateCoupon:
				serviceName = "CreateCoupon";
				break;
			case RedeemCoupon:
				serviceName = "RedeemCoupon";
				break;
			case RevokeCouponPurchase:
				serviceName = "RevokeCouponPurchase";
				break;
			case MakePaypalPayment:
				serviceName = "MakePaypalPayment";
				break;
			case ConfirmPaypalPayment:
				serviceName = "ConfirmPaypalPayment";
				break;
				
			case TrackActivity:
				serviceName = "TrackActivity";
				break;
			case SetUserFollow:
				serviceName = "SetUserFollow";
				break;
			case GetUserFollowList:
				serviceName = "GetUserFollowList";
				break;
			case GetWallets:
				serviceName = "GetWallets";
				break;
			case GetWalletTransactions:
				serviceName = "GetWalletTransactions";
				break;
			case UploadImage:
				serviceName = "UploadImage";
				break;
			case GetActiveCampaigns:
			// The two cases fall through to one name. getParams tells them apart by setting
			// params.type for rewards.
			case GetActiveRewards:
				serviceName = "GetActiveCampaigns";
				break;
			case GetCategories:
				serviceName = "GetCategories";
				break;
			case GetEventCampaignDetails:
				serviceName = "GetEventCampaignDetails";
				break;
			case GetActiveEventCampaigns:
				serviceName = "GetActiveEventCampaigns";
				break;
			case GetEventDetails:
				serviceName = "GetEventDetails";
				break;
			case GetActiveFeaturedCampaigns:
				serviceName = "GetActiveFeaturedCampaigns";
				break;
			case GetMerchants:
				serviceName = "GetMerchants";
				break;
			case GetLocations:
				serviceName = "GetLocations";
				break;
				
			case GetAddressMetaData:
				serviceName = "GetAddressMetaData";
				break;
			case ContactUs:
				serviceName = "ContactUs";
				break;
			case GetShareLink:
				serviceName = "GetShareLink";
				break;
			case GetConfigurations:
				serviceName = "GetConfigurations";
				break;
			
			}
			
			return serviceName;
		}
		
				
	}
	
	/**
	 * requestUploadImage sends the name of the constant chosen here as params.type.
	 */
	enum UploadImageType {
		MEMBER_PROFILE,
		MAIN_PROFILE
	}
	
}
