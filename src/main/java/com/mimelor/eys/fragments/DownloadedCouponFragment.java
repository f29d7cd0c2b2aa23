/*
 * Shows the confirmation screen for a coupon the user has just downloaded or bought. loadView
 * reads a COUPON_ID argument, looks up the coupon and then its campaign through the client data
 * manager, and closes the host activity if any of them is missing. It then fills the shared text
 * views through setForPurchased for transactional campaigns or setForDownloaded otherwise. When
 * coupon-expiry alerts are off, the tip text becomes a link whose click sends one preference
 * update, and the completion callback updates the tip. initializeView must run before loadView,
 * because it binds the views and builds both listeners that loadView attaches.
 */
package com.mimelor.eys.fragments;

import android.graphics.Point;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SRequest;
import com.mimelor.eys.R;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SUser;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadedCouponFragment extends MimelorFragment {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    TextView mTitleTextView;
    TextView mDescTextView;
    TextView mEmailTextView;
    TextView mCouponCodeTextView;
    TextView mPromoCodeTextView;
    TextView mPayeeNoteTextView;
    TextView mSecondStepTextView;
    ImageView mBarCodeImageView;
    LinearLayout llPromoCode;

    /**
     * Non-null only while a preference update is in flight; the click listener checks it so
     * repeated taps send one request, and the completion callback clears it.
     */
    private SRequest.AsyncTask mUpdatePreferenceTask;
    private SRequest.AsyncTaskListner mUpdatePreferenceTaskListner;
    private View.OnClickListener mTurnOnListener;
    TextView mTxtTipDetails;
    
    /**
     * Set in loadView before either setter runs, so the setters can read the campaign type to pick
     * the reward wording.
     */
    SCampaign mCampaign;

    public DownloadedCouponFragment() {
        super(R.layout.downloaded_coupon);
    }

    @Override
    protected void initializeView() {
        // Background and title are wrapped so that a failure here is only logged and the view
        // lookups below still run.
        try {
            getView().getRootView().setBackgroundColor(
                    getResources().getColor(R.color.general_bg));
            setTitle(getResources().getString(R.string.app_name));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        mTitleTextView = (TextView) getView().findViewById(R.id.titleTextView);
        mDescTextView = (TextView) getView().findViewById(R.id.descTextView);
        mEmailTextView = (TextView) getView().findViewById(R.id.emailTextView);
        mCouponCodeTextView = (TextView) getView().findViewById(
                R.id.couponCodeTextView);
        mPromoCodeTextView = (TextView) getView().findViewById(
                R.id.promoCodeTextView);
        mPayeeNoteTextView = (TextView) getView().findViewById(
                R.id.payeeNoteTextView);
        mSecondStepTextView = (TextView) getView().findViewById(
                R.id.secondStepTextView);
        mBarCodeImageView = (ImageView) getView().findViewById(
                R.id.barCodeImageView);
        llPromoCode=(LinearLayout)getView().findViewById(R.id.llDownloadPromoCode);
        mTxtTipDetails=(TextView)getView().findViewById(R.id.txtTipDetails);
        // Built before mTurnOnListener, but the click listener reads this field only when clicked,
        // by which time both exist.
        mUpdatePreferenceTaskListner = new SRequest.AsyncTaskListner() {
            
            @Override
            public void onStartRequest() {
                showLoadingView();
            }
            
            @Override
            public void onCompleteRequest(SRequest.Response response) {
                // Cleared before the success check, so a failed request also lets the next tap
                // send a fresh one.
                mUpdatePreferenceTask = null;
                hideLoadingView();
                if (response != null && response.success) {
                    // Reads the preference back from the client data manager instead of assuming
                    // the request turned it on; the tip becomes a link again only if it still
                    // reads as off.
                    if (getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
                        mTxtTipDetails.setText(getString(R.string.tip_detail));
                        // Removing the listener stops further taps from sending requests once
                        // alerts are on.
                        mTxtTipDetails.setOnClickListener(null);
                        Utils.showAlertDialog(getActivity(), "Preferences updated", null);
                    } else {
                        LOG.debug("Expiry Alerts is turn off");
                        // Keeps the tip clickable so the user can retry.
                        mTxtTipDetails.setOnClickListener(mTurnOnListener);
                    }
                } else {
                    Utils.makeToast(getActivity(), response);
                }
            }
        };
        
        mTurnOnListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mUpdatePreferenceTask == null) {
                    // The request body is a list holding one map that sets COUPON_EXPIRY to
                    // ENABLE.
                    HashMap<SUser.Preference, SUser.PreferenceStatus> pref = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
                    pref.put(SUser.Preference.COUPON_EXPIRY, SUser.PreferenceStatus.ENABLE);
                    ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> prefs = new ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>>();
                    prefs.add(pref);
                    mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(
                            getActivity(), prefs, mUpdatePreferenceTaskListner);
                }
            }
        };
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
        if (getArguments() != null
                && getArguments().containsKey("COUPON_ID")) {
            // The int from the bundle is boxed so it can be passed to the lookup and later turned
            // into the coupon-code text with toString.
            Integer couponId = getArguments().getInt("COUPON_ID");
            SCoupon coupon = getClientDataManager().getCouponById(
                    getActivity(), couponId);
            // After finish the method does nothing more, so the views keep their layout defaults.
            if (coupon == null) {
                getActivity().finish();
                LOG.debug("downloaded coupon loadview finish - coupon = null for couponid = "+couponId);
            } else {
                mCampaign = getClientDataManager().getCampaignById(
                        getActivity(), coupon.getCampaignId());
                if (mCampaign == null) {
                    getActivity().finish();
                } else {
                    // A null or empty image URL hides the barcode view; otherwise the image is
                    // requested at the full screen width and height.
                    if (mCampaign.getBarCodeImage()!=null && mCampaign.getBarCodeImage().length() > 0) {
                        Point size = Utils.getScreenSize(getActivity());
                        getImageFetcher().DisplayImage(
                                mCampaign.getBarCodeImage(), mBarCodeImageView,
                                size.x, size.y);
                    } else {
                        mBarCodeImageView.setVisibility(View.GONE);
                    }
                    
                    // With a null subtype neither setter runs, and the title, description and code
                    // views keep their layout text.
                    SCampaign.SubType subType = mCampaign.getSubType();
                    if (subType != null) {
                        LOG.debug("campaign subType: "+subType);
                        if (subType == SCampaign.SubType.TRANSACTIONAL) {
                            setForPurchased(couponId.toString(), mCampaign.getPromoCode(),
                                    getClientDataManager().getUsername(getActivity()));
                        } else {
                            setForDownloaded(couponId.toString(), mCampaign.getPromoCode());
                        }
                    }
                    if(mTxtTipDetails != null){
                        if (getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
                            LOG.debug("Expiry Alerts is turn on");
                        } else {
                            LOG.debug("Expiry Alerts is turn off");
                            String str = getResources().getString(R.string.tip_detail);
                            // The link covers only the text before the word "alert". Example: if
                            // "alert" starts at index 12, the spans run from 0 to 11, so character
                            // 11 and everything from "alert" on stay plain.
                            int index =str.indexOf("alert");
                            SpannableString foString = new SpannableString(str);
                            // If "alert" is not found (-1) or starts the string (0), no spans are
                            // set, the text is not replaced and no click listener is attached.
                            if (index > 0) {
                                foString.setSpan(new ForegroundColorSpan((getResources().getColor(R.color.hyper_link_text_default_color))), 0, index-1, 0);
                                foString.setSpan(new UnderlineSpan(), 0, index-1, 0);
                                mTxtTipDetails.setText(foString);
                                mTxtTipDetails.setOnClickListener(mTurnOnListener);
                            }
                            
                        }
                    }
                }
              
            }
        } else {
            getActivity().finish();
            LOG.debug("downloaded coupon loadview finish - couponId = null");
        }

    }

    @Override
    protected boolean shouldUpdateContent() {
        // Returning false here, and from updateContentInBackground, means the screen is filled
        // once in loadView and never updated afterwards.
        return false;
    }

    @Override
    protected boolean updateContentInBackground() {
        return false;
    }

    @Override
    protected void refreshView() {

    }

    /**
     * Fills the views for a free download. The email and payee-note views are hidden and the
     * coupon id is shown as the coupon code.
     */
    public void setForDownloaded(String couponCode, String promoCode) {
        mTitleTextView.setText("Download Success!");
        mDescTextView.setText(R.string.coupon_saved_text);
        mEmailTextView.setVisibility(View.GONE);
        mCouponCodeTextView.setText(couponCode);
        // A promo code that is blank after trimming is treated as absent, and the whole promo-code
        // row is hidden.
        if (promoCode != null && promoCode.trim().length() > 0) {
            mPromoCodeTextView.setText(promoCode);
        } else {
            llPromoCode.setVisibility(View.GONE);
        }
        mPayeeNoteTextView.setVisibility(View.GONE);
        mSecondStepTextView.setText(R.string.present_downloaded_coupon_text);
        
        // For reward campaigns this second setText replaces the download instruction set just
        // above.
        if(mCampaign!=null && (mCampaign.getType()!=null) && (mCampaign.getType()==SCampaign.Type.REWARD))
            mSecondStepTextView.setText(R.string.present_reward_coupon_text);
    }

    /**
     * Same layout as setForDownloaded, but with purchase wording and the user's name shown in the
     * email view. loadView passes the client data manager's username as email.
     */
    public void setForPurchased(String couponCode, String promoCode,
            String email) {
        mTitleTextView.setText("Purchase Success!");
        mDescTextView.setText(R.string.coupon_receipt_text);
        mEmailTextView.setText(email);
        mCouponCodeTextView.setText(couponCode);
        if (promoCode != null && promoCode.trim().length() > 0) {
            mPromoCodeTextView.setText(promoCode);
        } else {
            llPromoCode.setVisibility(View.GONE);
        }
        mPayeeNoteTextView.setVisibility(View.GONE);
        mSecondStepTextView.setText(R.string.present_paid_coupon_text);
        
        // The reward instruction wins over the paid-coupon instruction in the same way as in
        // setForDownloaded.
        if(mCampaign!=null && (mCampaign.getType()!=null) && (mCampaign.getType()==SCampaign.Type.REWARD))
            mSecondStepTextView.setText(R.string.present_reward_coupon_text);
    }
}
