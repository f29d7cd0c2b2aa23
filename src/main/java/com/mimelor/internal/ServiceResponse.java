/*
 * Declares the typed shapes of server replies. GResponse<T> pairs an OK/NOK result and a GError
 * with a payload of type T. The payload classes extend the empty ResponseData marker. Most of them
 * combine lists with lastSyncTime, timeZone and arrays of expired ids. Apart from GResponse's
 * error factories, none of these types contain logic.
 */
package com.mimelor.internal;

import com.mimelor.model.SCampaign;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SVenue;
import com.mimelor.model.SWalletTransaction;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceResponse {
	public static class ResponseData {
	}

	public static enum Result {
		OK, NOK
	};

	public static class GError {
		public Integer code;
		public String message;
	}

	public static class GResponse<T> {
		/**
		 * Defaults to NOK with a non-null GError, so a response built locally, such as by the
		 * factories below, reads as a failure unless result is later set to OK.
		 */
		public Result result = Result.NOK;
		public GError error = new GError();
		public T data;
		public String sessid;

		/**
		 * The only constructor sets just the message; error.code, data and sessid remain null.
		 */
		public GResponse(String errorMessage)
		{
			error.message = errorMessage;
		}

		/**
		 * clazz only fixes T at the call site; its value is never read. Each call returns a new
		 * NOK response carrying this message.
		 */
		public static <T> GResponse<T> noInternetConnectionErrorResponse(Class<T> clazz){
			return new GResponse<>("Check your internet connection and try again");
		}

		public static <T> GResponse<T> hostNotReachableErrorResponse(Class<T> clazz){
			return new GResponse<>("hostNotReachableErrorResponse");
		}

		public static <T> GResponse<T> exceptionInPostRequestErrorResponse(Class<T> clazz){
			return new GResponse<>("exceptionInPostRequestErrorResponse");
		}
	}

	/**
	 * Generic sync payload: a list of T, the server's lastSyncTime and timeZone, and the ids of
	 * items that expired since the last sync.
	 */
	public static class GData<T> extends ResponseData {
		public ArrayList<T> list;
		public String lastSyncTime;
		public String timeZone;
		public Integer[] expiredIds;
	}
	/**
	 * Same sync shape as GData, but with two lists and a separate expired-id array for each.
	 */
	public static class GDataLocationOutlet extends ResponseData {
		public ArrayList<SLocation> locationList;
		public ArrayList<SOutlet> outletList;
		public String lastSyncTime;
		public String timeZone;
		public Integer[] expiredLocationIds;
		public Integer[] expiredOutletIds;
	}

	/**
	 * Coupon sync that also returns expired campaigns as full SCampaign objects, in addition to
	 * the expired coupon ids.
	 */
	public static class GGetCoupons extends ResponseData {
		public ArrayList<SCoupon> list;
		public String lastSyncTime;
		public String timeZone;
		public Integer[] expiredIds;
		public ArrayList<SCampaign> expiredCampaigns;
	}

	public static class GCreateCoupon extends ResponseData {
		public SCampaign.PaymentMethod paymentMethod;
		public Integer couponId;
		public Integer transactionId;
	};
	public static class GMakePaymentCoupon extends ResponseData {
		public SCampaign.PaymentMethod paymentMethod;
		public String token;
		public SCampaign.PaypalAccount paypalAccount;
	};

	public static class GConfirmPaymentCoupon extends ResponseData {
		public Integer campaignId;
		public Integer couponId;
	};
	public static class GUploadImage extends ResponseData {
		public String image;
	};

	public static class GGetEventCampaigns extends ResponseData {
		public ArrayList<SEvent> list;
		public String lastSyncTime;
		public String timeZone;
		public Integer[] expiredIds;
		public ArrayList<SOrganiser> organisers;
		public ArrayList<SVenue> venues;
	};

	public static class GGetAddressMetaData extends ResponseData {
		public ArrayList<SCountry> countries;
		public ArrayList<SState> states;
		public ArrayList<SCity> cities;
		public ArrayList<SProvince> provinces;
	}

	public static class GGetWallets extends ResponseData {
		public ArrayList<SUser.Wallet> wallets;
	}

	public static class GGetWalletTransactions extends ResponseData {
		public ArrayList<SWalletTransaction> transactions;
		public String lastSyncTime;
	}
	public static class GGetConfigrations extends ResponseData {
		public HashMap<String,String> configurations;
		public String lastSyncTime;
	};

	public static class GGetUserFollow extends ResponseData {
		public ArrayList<SFollow> list;
	}
}
