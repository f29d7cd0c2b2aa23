/*
 * Shows one stored coupon with its campaign and merchant details, and sends a redemption code for
 * it. loadView reads COUPON_ID from the arguments and looks up the coupon and then its campaign;
 * if any of these is missing, it finishes the host activity. Otherwise it fills the texts, the
 * barcode image and the payment label. redeem can be started from the host's right menu or by
 * pressing Enter in the code field. It checks the code, applies the offline rules and starts at
 * most one request at a time, tracked in mRedeemCouponTask and cleared by onCompleteRequest. On
 * success the activity closes and the home screen opens on My Coupons.
 */
package com.mimelor.eys.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedeemCouponFragment extends MimelorFragment implements SRequest.AsyncTaskListner  {
	private Logger LOG 									= LoggerFactory.getLogger(getClass());

	private TextView mTitleTextView;
	private TextView mEmailTextView;
	private TextView tvMerchantTitle;
	private TextView mCouponCodeTextView;
	private TextView mPromoCodeTextView;
	private EditText mRedemptionCodeEditText;
	private ImageView mLabelPaymentImageView;
	private ImageView mBarCodeImageView;
	private LinearLayout llPromoCode;
	
	/**
	 * Set by loadView; redeem reads both without null checks, so it relies on loadView having
	 * found them.
	 */
	private SCoupon mCoupon;
	private SCampaign mCampaign;
	
	/**
	 * Non-null while a redemption request is pending, so repeated taps or Enter presses cannot
	 * send a second request until onCompleteRequest clears it.
	 */
	private SRequest.AsyncTask mRedeemCouponTask;
	
	public RedeemCouponFragment() {
		super(R.layout.redeem_coupon);
	}

	@Override
	protected void initializeView() {
		try {
			// Background and title are wrapped together, so a failure there is only logged and the
			// view lookups below still run.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
			setTitle(getResources().getString(R.string.app_name));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		mLabelPaymentImageView = (ImageView) getView().findViewById(R.id.labelPaymentImageView);
		mTitleTextView = (TextView) getView().findViewById(R.id.titleTextView);
		mEmailTextView = (TextView) getView().findViewById(R.id.emailTextView);
		tvMerchantTitle = (TextView) getView().findViewById(R.id.tvMerchangtTitle);
		mCouponCodeTextView = (TextView) getView().findViewById(R.id.couponCodeTextView);
		mPromoCodeTextView = (TextView) getView().findViewById(R.id.promoCodeTextView);
		mRedemptionCodeEditText = (EditText) getView().findViewById(R.id.redemptionCodeEditText);
		mBarCodeImageView = (ImageView) getView().findViewById(R.id.barCodeImageView);
		llPromoCode = (LinearLayout) getView().findViewById(R.id.llRedeemdPromoCode);
		
		// The right menu action is wired only in a MimelorFragmentActivity host; in any other
		// host, the Enter key listener set in loadView is the only way to reach redeem.
		if (getActivity() instanceof MimelorFragmentActivity) {
			((MimelorFragmentActivity) getActivity()).setOnClickRightMenu(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					redeem();
				}
			});
		}
	}
	
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		
	}

	@Override
	protected void loadView() {
		// The containsKey check matters because getInt returns 0 for an absent key, which would
		// silently look up a coupon with id 0.
		if (getArguments() == null || !getArguments().containsKey("COUPON_ID")) {
			getActivity().finish();
			return;
		}
		int couponId = getArguments().getInt("COUPON_ID");
		
		mCoupon = getClientDataManager().getCouponById(getActivity(), couponId);
		if(mCoupon == null) {
			getActivity().finish();
			return;
		}
		// The campaign is found through the coupon's campaign id; a missing campaign also ends the
		// activity.
		mCampaign = getClientDataManager().getCampaignById(getActivity(), mCoupon.getCampaignId());
		if(mCampaign == null) {
			getActivity().finish();
			return;
		}
		
		if (mCampaign != null) {
			// The coupon id itself is what the screen shows as the coupon code, autoboxed to
			// Integer for update.
			update(mCampaign.getMerchantId(), mCampaign.getName(), couponId, mCampaign.getPromoCode(),
					getClientDataManager().getUsername(getActivity()));
		}

		// The barcode is fetched only for a non-empty URL, and the full screen width and height
		// are passed as the target size.
		if (mCampaign.getBarCodeImage() != null && mCampaign.getBarCodeImage().length() > 0) {
			Point size = Utils.getScreenSize(getActivity());
			getImageFetcher().DisplayImage(mCampaign.getBarCodeImage(), mBarCodeImageView, size.x, size.y);
		}
		
		// TRANSACTIONAL and BUY_ZERO_DOLLAR show the no-payment label; every other subtype,
		// including a null one, falls to the payment-required label.
		if (mCampaign.getSubType() == SCampaign.SubType.TRANSACTIONAL || mCampaign.getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR) {
			mLabelPaymentImageView.setImageResource(R.drawable.n_label_no_payment_required);
		} else {
			mLabelPaymentImageView.setImageResource(R.drawable.n_label_payment_required);
		}
		
		mRedemptionCodeEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter calls redeem, so one press does not fire twice.
				// Returning false still lets the EditText handle the key.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					redeem();
				}
				return false;
			}
		});
	}

	@Override
	protected void refreshView() {
		
	}
	
	/**
	 * The merchant is looked up by id to fill its name. The promo row is hidden entirely when the
	 * code is null or whitespace; for example, "  " trims to length 0.
	 */
	private void update(int merchantId, String title, Integer couponCode, String promoCode, String email) {
		SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), merchantId);
		mTitleTextView.setText(title);
		tvMerchantTitle.setText(merchant.getName());
		mEmailTextView.setText(email);
		mCouponCodeTextView.setText(couponCode.toString());
		if (promoCode != null && promoCode.trim().length() > 0) {
			mPromoCodeTextView.setText(promoCode);
		} else {
			llPromoCode.setVisibility(View.GONE);
		}
	}

	public void redeem() {
		if(mRedeemCouponTask != null) return;
		
		hideKeyboard();
		String redemptionCode = mRedemptionCodeEditText.getText().toString();
		// Codes shorter than two characters, such as "A", get the generic message, with its
		// ***fieldname*** placeholder replaced by the redemption code label.
		if(redemptionCode == null || redemptionCode.length() < 2) {
			String errMsg = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
			errMsg = errMsg.replace("***fieldname***",
					getString(R.string.redeemption_code_text));
			
			Utils.showAlertDialog(getActivity(), errMsg, null);
			
			return;
		}
		// Offline, transactional campaigns stop with the no-internet alert. Other subtypes are
		// checked against the locally stored code, and a valid code still goes on to
		// requestRedeemCoupon below.
		if(!Utils.isNetworkAvailable(getActivity())) {
			if(mCampaign.getSubType() == SCampaign.SubType.TRANSACTIONAL) {
				Utils.showNoInternetAlert(getActivity());
				return;
			}
			
			boolean isRedemptionCodeValid = getClientDataManager().isRedemptionCodeValid(getActivity(), mCoupon.getId(), redemptionCode);
			if(!isRedemptionCodeValid) {
				String errMsg = Constants.Defaults.EM_INVALID_REDEEMPTION_CODE.getValue(getActivity());
				// Falls back to the generic field message when no specific invalid-code text is
				// configured.
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
					errMsg = errMsg.replace("***fieldname***",
							getString(R.string.redeemption_code_text));
				}
				Utils.showAlertDialog(getActivity(), errMsg, null);
				return;
			}
		}
		
		// Storing the returned task is what blocks further calls; the current time is passed with
		// the coupon id and code.
		mRedeemCouponTask = getClientDataManager().requestRedeemCoupon(getActivity(), mCoupon.getId(), redemptionCode,
				new Date(), this);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			TrackingUtils.trackViewName(getActivity(), "Redeem Coupon Screen");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		// Cleared before anything else, so a failed attempt can be retried.
		mRedeemCouponTask = null;
		hideLoadingView();
		
		if(response == null || !response.success) {
			// A null response is also passed to showAlertDialog.
			Utils.showAlertDialog(getActivity(), response);
		} else {
			getActivity().finish();
			
			// The home screen is opened on the My Coupons menu, with INTENT_PARAM_COUPON_TYPE set
			// to true.
			Bundle b = new Bundle();
			b.putBoolean("INTENT_PARAM_COUPON_TYPE", true);
			MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.MY_COUPONS, b);
		}
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

}
