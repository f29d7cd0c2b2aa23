/*
 * Builds the request envelope for a server call. The constructor fills the identity fields and
 * reads the API version, client SDK version and build number from the SClientManager singleton, so
 * that singleton must be ready before any PostBody is created. Per-call arguments go into the
 * mutable SParams object; its fields stay null unless a caller sets them. getParamsJson turns that
 * params object into JSON through Utility.getJson. compressed is set to true in the only
 * constructor.
 */
package com.mimelor.internal;

import com.mimelor.SClientManager;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SUser;

import java.util.ArrayList;
import java.util.HashMap;

public class PostBody {
	public final String appid;
	public final String request;
	public final String deviceId;
	/**
	 * Not final, so a caller may replace the whole params object; getParamsJson serializes
	 * whichever object is current at call time.
	 */
	public SParams params;
	public final boolean compressed;
	public final String version;
	public String sessId;
	public Integer endUserId;
	public String auth;
	public final String clientSDKVersion;
	public final String clientSDKBuildNo;

	public PostBody(String appid, String request, String deviceId) {
		this.appid = appid;
		this.request = request;
		this.deviceId = deviceId;
		this.params = new SParams();
		this.compressed = true;
		this.version = SClientManager.getInstance().getMimelorServerAPIVersionNo();
		this.clientSDKVersion = SClientManager.getInstance().getMimelorClientSDKVerion();
		this.clientSDKBuildNo = SClientManager.getInstance().getMimelorClientSDKBuildNo();
	}

	/**
	 * Inner (non-static) class, so each instance needs an enclosing PostBody; the PostBody
	 * constructor creates one. deviceType is fixed to ANDROID and cannot be changed.
	 */
	public class SParams {

		public final SUser.DeviceType deviceType = SUser.DeviceType.ANDROID;
		public String lastSyncTime;
		public String deviceId;
		public String password;
		public String newPassword;
		public String phoneno;
		public String email;
		public String userEmail;
		public String token;
		public String name;
		public String givenName;
		public String familyName;
		public String image;
		public String dob;
		public String timestamp;
		public SUser.AccountType accountType;

		//Deal parameters
		public Integer couponId;
		public Integer campaignId;
		public String details;
		public Integer transactionId;
		public Double latitude;
		public Double longitude;
		public Integer endUserId;
		public Integer categoryId;
		public Integer locationId;
		public Integer referenceId;
		public String inquirytype;
		public String title;
		public String objectId;
		public Integer outletId;
		public HashMap<String, String> addtlparams;
		public String version;
		public String type;
		public String membershipId;
		public String memberGroupId;
		public String redemptionCode;
		public Integer merchantId;
		public SCampaign.PaymentMethod paymentMethod;
		public Integer eventCampaignId;
		public SClientManager.TrackActionType actionType;
		public SClientManager.TrackObjectType objectType;
		public ArrayList<HashMap<SUser.Preference,SUser.PreferenceStatus>> preferences;
		public Integer createsession;
		public ArrayList<SFollow> followUpdateList;
		public SUser.Gender gender;
		/**
		 * Holds MembershipParams entries; it is null until a caller assigns a list.
		 */
		public ArrayList<MembershipParams> membership;
		

	}

	/**
	 * Static, so entries can be built without a PostBody instance, unlike SParams.
	 */
	public static class MembershipParams {
		public Integer memberGroupId;
		public String access;
		public String password;

		public MembershipParams(Integer memberGroupId, String access, String password) {
			this.memberGroupId = memberGroupId;
			this.access = access;
			this.password = password;
		}
	}
	
	/**
	 * Serializes only params; appid, request, sessId, auth and the other top-level fields are not
	 * part of this JSON.
	 */
	public String getParamsJson() {
		return Utility.getJson(params);
	}


}
