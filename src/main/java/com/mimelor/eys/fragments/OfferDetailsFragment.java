/*
 * Displays the details of one campaign and lets the user act on it: get or buy a coupon, share it,
 * follow it, or open its terms and outlets. The base fragment drives the calls in order.
 * initializeView caches the views and hides the content. loadContentInBackground picks the
 * campaign and measures the distance from the current position to every location. loadView then
 * fills the screen on the UI thread through loadCampaign. Clicks go through onClick; when a click
 * needs sign-in, the request code it sends makes onActivityResult replay that click. mCampaign,
 * isSoldOutCampaign and mLocationsDistances are the state these steps share.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.Response;
import com.mimelor.eys.Constants;
import com.mimelor.eys.Constants.Defaults;
import com.mimelor.eys.LeftMenuView;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory.DetailView;
import com.mimelor.eys.MimelorViewFactory.OutletView;
import com.mimelor.eys.adapter.ImagesFragmentAdapter;
import com.mimelor.eys.asynctasks.TrackingTask;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.PaymentMethod;
import com.mimelor.model.SCampaign.SubType;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.utils.JustifyTextView;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferDetailsFragment extends MimelorFragment implements OnClickListener {

    /**
     * Set by loadCampaign when the campaign carries a sold-out tag. onClick reads it to block the
     * coupon, share and Facebook buttons; the follow button ignores it.
     */
    private boolean isSoldOutCampaign = false;

    private Logger LOG = LoggerFactory.getLogger(getClass());

    /** request codes of the sign-in screen */
    static final int MY_COUPON_BTN_REQUEST_CODE = 3000;
    /**
     * Each code is passed to the sign-in screen by requestLoginForResult. onActivityResult matches
     * it to decide which click to replay once the user is signed in.
     */
    static final int FOLLOW_BTN_REQUEST_CODE = 4000;
    static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
    static final int SHARE_BTN_REQUEST_CODE = 4200;

    /**
     * Both sizes are turned into pixels with Utils.convertDpToPixel and used as width and height,
     * so the campaign and retailer images are always square.
     */
    public static final int CAMPAIGN_IMAGE_WIDTH_IN_DP = 160;
    public static final int RETAILER_IMAGE_WIDTH_IN_DP = 100;
    
    protected RelativeLayout mOfferImagesLayout;
    protected TextView mTitleTextView;
    protected Button mCouponBtn;
    protected ViewPager mOfferImagePager;
    protected CirclePageIndicator mOfferImageIndicator;
    protected TextView mValueTextView;
    protected TextView mDiscountTextView;
    protected TextView mYouPayTextView;
    protected TextView mDateTextView;
    protected TextView mGetNowTextView;
    protected ImageButton mShareBtn;
    protected ImageButton mFacebookBtn;
    protected ImageButton mFollowBtn;
    protected ViewGroup mMainView;
    protected ViewGroup mDetaisContainer;
    protected ViewGroup mOutletsContainer;
    protected Button mGeneralTandCBtn;
    protected JustifyTextView mCampaignTandCTextView;
    protected TextView mSeeAllOutletTextView;

    protected ViewGroup mPriceDetailsContainer;
    protected TextView mCampaignDistanceTextView;

    protected ViewGroup mRetailerDescriptionContainer;
    protected ImageView mRetailerImageView;
    protected ViewGroup mRetailerContainer;
    
    protected TextView mImgOfferDetailsSoldoutTextView;

    protected SCoupon mCoupon;
    /**
     * Null until loadCampaign receives a campaign; onClick does nothing at all while it is null.
     */
    protected SCampaign mCampaign;
    /**
     * Maps a location id to its distance from the current coordinates. It stays null when no
     * usable position is known, and computeOutletsDistance then returns null, which turns off
     * sorting and the distance label.
     */
    protected SparseArray<Float> mLocationsDistances;
    /**
     * Set to true when the arguments contain the featured key (its value is ignored) or when the
     * featured campaign was used as a fallback; nothing in this class sets it back to false.
     */
    protected boolean isFeatured;

    /**
     * Created again by loadCampaign for each campaign that has images, and dropped in onStop.
     */
    private ImagesFragmentAdapter mImagesAdapter;
    private ImageView imgMagnifyingIcon;

    /**
     * The base class inflates the given layout; the views looked up in initializeView come from
     * it.
     */
    public OfferDetailsFragment() {
        super(R.layout.offer_details);
    }

    /**
     * Hide all elements that are loaded lazily after the campaign
     * details are loaded.
     */
    private void setContentHidden(boolean hidden) {
      LOG.info("SetContentHidden");
      try {
        // INVISIBLE keeps the scroll content's space in the layout while it is hidden. If
        // getView() is still null the exception is caught and logged, and visibility stays
        // unchanged.
        if (hidden) {
          getView().findViewById(R.id.llScrollViewLinearLayout)
              .setVisibility(View.INVISIBLE);
        } else {
          getView().findViewById(R.id.llScrollViewLinearLayout)
          .setVisibility(View.VISIBLE);
        }
      } catch (Exception e) {
        Utils.printException(e, LOG);
      }
    }

    /**
     * Left empty, so a location change reloads nothing here; distances are only recomputed when
     * loadContentInBackground runs again.
     */
    @Override
    protected void onChangeLocation() {

    }

    @Override
    protected void initializeView() {
        LOG.info("initializeView");
        try {
          // Kept in its own try so that a failure to colour the background does not stop the views
          // below from being cached.
          getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
        } catch (Exception e) {
          Utils.printException(e, LOG);
        }
        try {
            // The content stays hidden until loadCampaign receives a non-null campaign and shows
            // it.
            setContentHidden(true);

            // Both loading views are hidden first so that only the main loading view is showing;
            // loadView's delayed task hides it again after loadCampaign.
            hideInsideLoadingView();
            hideLoadingView();
            showLoadingView();

            // initalize & cache controls
            mMainView = (ViewGroup) getView().findViewById(R.id.scrOfferMainLayout);

            mTitleTextView = (TextView) getView().findViewById(R.id.tvOfferTitle);
            mCouponBtn = (Button) getView().findViewById(R.id.btnOfferBuyNow);
            mPriceDetailsContainer = (ViewGroup) getView().findViewById(R.id.rlOfferPriceContainerLayoutChild);
            // The three price fields are looked up inside the price container, so hiding that
            // container in loadCampaign hides all three together.
            mValueTextView = (TextView) mPriceDetailsContainer.findViewById(R.id.tvOfferValue);
            mDiscountTextView = (TextView) mPriceDetailsContainer.findViewById(R.id.tvOfferDiscount);
            mYouPayTextView = (TextView) mPriceDetailsContainer.findViewById(R.id.tvOfferYouPay);
            mDateTextView = (TextView) getView().findViewById(R.id.tvOfferDate);
            mGetNowTextView = (TextView) getView().findViewById(R.id.tvOfferGetNowCouponPayInStore);
            mDetaisContainer = (ViewGroup) getView().findViewById(R.id.rlOfferDetailLayout);
            
            mRetailerDescriptionContainer=(ViewGroup) getView().findViewById(R.id.rlOfferRetailerDetailLayout);
            mRetailerImageView=(ImageView)getView().findViewById(R.id.imgOfferRetailer);
            mRetailerContainer=(ViewGroup)getView().findViewById(R.id.llOfferRetailerLayout);
            mImgOfferDetailsSoldoutTextView = (TextView) getView().findViewById(R.id.imgOfferDetailsSoldoutTextView);
            // Shown only by loadCampaign, and only for a sold-out campaign, with the tag's name as
            // its text.
            mImgOfferDetailsSoldoutTextView.setVisibility(View.GONE);

            mOutletsContainer = (ViewGroup) getView().findViewById(R.id.llOfferOutletsLayout);

            mGeneralTandCBtn = (Button) getView().findViewById(R.id.btnOfferTandC);
            mOfferImagesLayout=(RelativeLayout) getView().findViewById(R.id.flOfferImageLayout);
            mGeneralTandCBtn.setOnClickListener(this);
            imgMagnifyingIcon = (ImageView) getView().findViewById(R.id.imgOfferDetailsMagnifying);

            mCampaignTandCTextView = (JustifyTextView) getView().findViewById(R.id.tvOfferCampgainTandC);
            mSeeAllOutletTextView = (TextView) getView().findViewById(R.id.tvOfferOutletsSeeAll);
            mSeeAllOutletTextView.setOnClickListener(this);
            mCampaignDistanceTextView = (TextView) getView().findViewById(R.id.tvOfferDistance);
            mCampaignDistanceTextView.setVisibility(View.VISIBLE);


            mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
            mShareBtn.setOnClickListener(this);
            mFacebookBtn = (ImageButton) getView().findViewById(R.id.facebookButton);
            mFacebookBtn.setOnClickListener(this);
            mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
            mFollowBtn.setOnClickListener(this);
            
            // This cast needs the image layout's parent to give LinearLayout parameters. Any
            // exception in this try skips every later assignment, so mOfferImagePager and
            // mOfferImageIndicator would stay null and loadCampaign would fail on a campaign with
            // images.
            LayoutParams campainImageParams = (LayoutParams) mOfferImagesLayout.getLayoutParams();
            Utils.getScreenSize(getActivity());
            
            // For example, on a screen where one dp equals two pixels, 160 dp gives a 320 by 320
            // pixel image area.
            int offerImageWidth=Utils.convertDpToPixel(CAMPAIGN_IMAGE_WIDTH_IN_DP,getActivity());
            campainImageParams.height= offerImageWidth;
            campainImageParams.width=offerImageWidth;
            mOfferImagesLayout.setLayoutParams(campainImageParams);
            
            RelativeLayout.LayoutParams retailerImageParams = (RelativeLayout.LayoutParams) mRetailerImageView
                  .getLayoutParams();
            int retailImageWidth = Utils.convertDpToPixel(RETAILER_IMAGE_WIDTH_IN_DP, getActivity());
            retailerImageParams.width=retailImageWidth;
            retailerImageParams.height=retailImageWidth;
            mRetailerImageView.setLayoutParams(retailerImageParams);
            
            mOfferImagePager=(ViewPager)getView().findViewById(R.id.pagOfferImage);
            mOfferImageIndicator=(CirclePageIndicator)getView().findViewById(R.id.indOfferImage);
            
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected void setViewVisible(boolean visible) {
        // Switches only the main scroll layout; anything outside mMainView is unaffected.
        if (visible) {
            setVisiblity(View.VISIBLE);
        } else {
            setVisiblity(View.INVISIBLE);
        }
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        // Returns true, so the base class may load the local database before the content is
        // loaded.
        return true;
    }

    @Override
    protected void loadContentInBackground() {
        LOG.info("load conetnt In background");
        SCampaign camp = null;
        // An explicit campaign id in the arguments has priority; its campaign is read from the
        // local data manager.
        if (getArguments() != null && getArguments().containsKey("CAMPAIGN_ID")) {
            Integer campaignId = getArguments().getInt("CAMPAIGN_ID");
            camp = getClientDataManager().getCampaignById(getActivity(), campaignId);
        }
        if (getArguments() != null && getArguments().containsKey("IS_FEATURE_CAMPAIGN")) {
            isFeatured = true;
        }
        // Set title for the top bar
        if (isFeatured) {
            setTitle("Featured");
        } else {
            setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
        }
        // The title is set before this fallback, so a campaign found here still shows the app-name
        // title unless the featured key was passed. A failed lookup leaves camp null, and
        // loadCampaign then shows the no-offers alert.
        if (camp == null) {
            // get featured campaign
            try {
                camp = getClientDataManager().getFeaturedCampaign(getActivity(), LocationSelectFragment.getCurrentLocationId(getActivity()));
                isFeatured = true;
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        mCoupon = null;
        mCampaign = camp;

        // A latitude or longitude that is null, 0 or -1 counts as no position. For example, lat 0
        // with lng 103.8 skips the whole block and leaves mLocationsDistances as it was.
        Double lat = getClientDataManager().getLatitude();
        Double lng = getClientDataManager().getLongitude();
        if (lat != null && lng != null && lat != 0 && lng != 0 && lat != -1 && lng != -1) {
            mLocationsDistances = new SparseArray<Float>();
            ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
            for (SLocation l : locations) {
                try {
                    Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l
                            .getCoordinates().getLongitude());
                    // Only non-null, non-negative distances are stored. A location whose
                    // coordinates throw is logged and skipped, so the map may hold fewer entries
                    // than there are locations.
                    if (dist != null && dist >= 0) {
                        mLocationsDistances.put(l.getId(), dist);
                    }
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        }
    }

    /**
     * Gives each outlet the stored distance of its location, keyed by outlet id. Outlets with no
     * location id, or whose location has no distance, get no entry. It returns null when no
     * position was known or the outlet list is null.
     */
    SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
        if (mLocationsDistances == null || outlets == null) {
            return null;
        }
        SparseArray<Float> outletsDistance = new SparseArray<Float>();
        for (SOutlet o : outlets) {
            Integer locId = o.getLocationId();
            if (locId != null) {
                Float distance = mLocationsDistances.get(locId);
                if (distance != null) {
                    // A zero distance is stored as -1 so that later code can treat it as having no
                    // label. Example: locations {5: 2.3, 7: 0.0} with outlets A at 5, B at 7 and C
                    // with no location give {A: 2.3, B: -1}.
                    if (distance == 0) {
                        distance = (float) -1;
                    }
                    outletsDistance.put(o.getId(), distance);
                }
            }
        }
        return outletsDistance;
    }

    @Override
    protected void loadView() {
        LOG.info("loadView");
        mCouponBtn.setOnClickListener(this);
        // Waits 600 ms on a worker thread, then runs loadCampaign and hides the loading view on
        // the UI thread. If the fragment is detached by then, getActivity() is null, and the
        // exception is caught and logged instead of the campaign being shown.
        new Thread(new Runnable() {
            @SuppressWarnings("all")
            public void run() {
                try {
                    Thread.sleep(600);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            loadCampaign(mCampaign);
                            hideLoadingView();
                        }
                    });
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        }).start();

    }

    @Override
    protected boolean shouldUpdateContent() {
        return true;
    }

    @Override
    protected boolean updateContentInBackground() {
        LOG.info("updateContentInBackground");
        if (!(Utils.isNetworkAvailable(getActivity()))) {
            return false;
        }

        try {
            boolean isUpdated = getClientDataManager().updateCampaignsSynchronusly(getActivity());
            // The non-short-circuit OR makes the featured update run even after the first update
            // reported a change.
            isUpdated |= getClientDataManager().updateFeaturedCampaignsSynchronusly(getActivity());
            if (isUpdated) {
                LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(getActivity());
            }
            // Runs after the menu broadcast, so merchants and locations are refreshed whatever
            // isUpdated is.
            getClientDataManager().updateMerchantsSynchronusly(getActivity());
            getClientDataManager().updateLocationsSynchronusly(getActivity());
            return isUpdated;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void refreshView() {
        // Reloads only when no campaign was shown. The background load then runs on the calling
        // thread, before loadView schedules the delayed display.
        if (mCampaign == null) {
            loadContentInBackground();
            loadView();
        }
    }

    /**
     * Opens the sign-in screen without expecting a result, and only when the user is not signed
     * in. It writes CLOSE_AFTER_COMPLETE into the caller's bundle when one is given.
     */
    private void requestLogin(Bundle b, boolean showCloseAfter) {
        // require login in case saved coupon btn pressed
        if (!(getClientDataManager().isSignedIn(getActivity()))) {
            if (b == null) {
                b = new Bundle();
            }
            b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
            MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, b);
        }
        // else nothing
    }

    /**
     * Same as requestLogin, but it also sets REQUEST_RESULT and starts sign-in for a result. The
     * screen's answer comes back to onActivityResult with requestCode, which replays the matching
     * click.
     */
    private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {
        // require login in case saved coupon btn pressed
        if (!(getClientDataManager().isSignedIn(getActivity()))) {
            if (b == null) {
                b = new Bundle();
            }
            b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
            b.putBoolean("REQUEST_RESULT", true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
        }
        // else nothing
    }

    /**
     * A null method falls back to PP. The request's listener shows the loading view when the
     * request starts and hides it when it completes.
     */
    private void payWithMethod(PaymentMethod paymentMethod) {
        if (paymentMethod == null) {
            paymentMethod = PaymentMethod.PP;
        }
        LOG.debug("paymentMethod select: " + paymentMethod);

        getClientDataManager().requestCreateCouponSynchronously(getActivity(), mCampaign.getId(),
                paymentMethod, new AsyncTaskListner() {

                    @Override
                    public void onStartRequest() {
                        showLoadingView();
                    }

                    @Override
                    public void onCompleteRequest(Response response) {
                        hideLoadingView();
                        if (response != null && response.success) {
                            try {
                                Bundle b = new Bundle();
                                // Every key and value of the server result is copied into the
                                // bundle as a string, so the payment screen receives all of them
                                // unchanged, plus the campaign id under CAMPAIGN_ID.
                                for (Entry<String, String> e : response.result.entrySet()) {
                                    String key = e.getKey();
                                    String value = e.getValue();
                                    LOG.debug("result key: " + key + ", value: " + value);
                                    b.putString(key, value);
                                }
                                b.putInt("CAMPAIGN_ID", mCampaign.getId());
                                MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                                        PaymentWebFragment.class, b);
                            } catch (Exception e) {
                                Utils.printException(e, LOG);
                            }
                        } else {
                            // Also reached with a null response; the alert helper receives it as
                            // it is.
                            Utils.showAlertDialog(getActivity(), response);
                        }
                    }
                });
    }

    /**
     * Without sign-in it requests login with MY_COUPON_BTN_REQUEST_CODE. When signed in, only a
     * TRANSACTIONAL campaign gets the payment choice; any other type does nothing here.
     */
    private void callbackBuyNow() {
        LOG.info("callback BuyNow");
        if (!getClientDataManager().isSignedIn(getActivity())) {
            requestLoginForResult(null, true, MY_COUPON_BTN_REQUEST_CODE);
            // After the user signin, onClick will be called again
        } else {
            LOG.debug("buynow mCampaign: " + mCampaign);
            if (mCampaign != null && mCampaign.getSubType() == SubType.TRANSACTIONAL) {
                LOG.debug("show option choose payment method");
                // The first listener pays with PP and the second with CC; each one starts
                // payWithMethod.
                Utils.showPaymentOptions(getActivity(), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        payWithMethod(PaymentMethod.PP);
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        payWithMethod(PaymentMethod.CC);
                    }
                });
            }
        }
    }

    /**
     * Creates a coupon with no payment method and opens the downloaded-coupon screen with its id.
     * Without sign-in it requests login with the same code as the buy path, so onActivityResult
     * replays the coupon button and onClick picks the path again.
     */
    private void callbackGetNow() {
        LOG.info("callback GetNow");
        if (!getClientDataManager().isSignedIn(getActivity())) {
            // After the user signin, onClick will be called again
            requestLoginForResult(null, true, MY_COUPON_BTN_REQUEST_CODE);
        } else {
            getClientDataManager().requestCreateCouponSynchronously(getActivity(),
                    mCampaign.getId(), null, new AsyncTaskListner() {
                        @Override
                        public void onStartRequest() {
                            showLoadingView();
                        }

                        @Override
                        public void onCompleteRequest(Response response) {
                            hideLoadingView();
                            if (response != null && response.success) {
                                try {
                                    LOG.debug("create coupon succeed");
                                    // A missing or non-numeric couponId throws here; the exception
                                    // is caught below, so no screen opens and nothing is shown to
                                    // the user.
                                    Integer couponId = Integer.parseInt(response.result
                                            .get("couponId"));

                                    Bundle b = new Bundle();
                                    b.putInt("COUPON_ID", couponId);

                                    MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                                            DownloadedCouponFragment.class, b);
                                } catch (Exception e) {
                                    Utils.printException(e, LOG);
                                }

                            } else {
                                LOG.debug("create coupon faild with message");
                                Utils.showAlertDialog(getActivity(), response);
                            }
                        }
                    });
        }
    }

    /**
     * Compares the clicked view by identity with the cached controls, so it only reacts to those
     * exact instances. Every branch needs a loaded campaign, and any exception is logged rather
     * than passed on.
     */
    @Override
    public void onClick(View v) {
        LOG.info("onClick");
        try {
            if (mCampaign != null) {
                if (v == mCouponBtn) {
                    if (!isSoldOutCampaign) {
  
                    	SCampaign.SubType subType = mCampaign.getSubType();

                    	// Continues only when the helper returns true; otherwise the helper
                    	// handles the missing connection itself.
                    	if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {

                    		// Only TRANSACTIONAL goes to the buy path. BUY_ZERO_DOLLAR shows the
                    		// buy-now label in loadCampaign, but it is sent to callbackGetNow
                    		// here.
                    		if (subType == SubType.TRANSACTIONAL) {
                    			callbackBuyNow();
                    		} else {
                    			callbackGetNow();
                    		}

                    	}
                    }
                } else if (v == mShareBtn) {
                    // Sharing is blocked for sold-out campaigns; a signed-out user is sent to
                    // sign-in first, and onActivityResult clicks this button again afterwards.
                    if (!isSoldOutCampaign) {
                        if (!(getClientDataManager().isSignedIn(getActivity()))) {
                            requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
                        } else {
                            showShareOptions();
                        }
                        
                    }
                } else if (v == mFacebookBtn) {

                    // Login dialog, then return proceed to process login
                    // callback if user is
                    // logged in
                    if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {

                        // The connection check comes before the sold-out check here, so a sold-out
                        // campaign can still show the no-connection error.
                        if (!isSoldOutCampaign) {
                            if (!(getClientDataManager().isSignedIn(getActivity()))) {
                                requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
                            } else {
                                shareByFacebook();
                            }
                            
                        }
                    }
                 } else if (v == mFollowBtn) {
                	 // Not blocked by the sold-out flag, unlike the coupon and share buttons.
                	 follow();
                } else if (v == mGeneralTandCBtn) {
                    Bundle argu = new Bundle();
                    argu.putString("weburl",
                            Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
                    MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class,
                            argu);
                } else if (v == mSeeAllOutletTextView) {
                    LOG.debug("see all outlets");
                    Bundle argu = new Bundle();
                    argu.putInt("CAMPAIGN_ID", mCampaign.getId());
                    MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                            StoreDirectoryFragment.class, argu);
                }
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    public void setVisiblity(int visible) {
        mMainView.setVisibility(visible);
    }

    /**
     * Fills every view from the campaign on the UI thread. A null campaign shows the no-offers
     * alert and keeps the content hidden. Otherwise it sets the sold-out state first, because the
     * tag found here also restyles the button and hides details near the end.
     */
    private void loadCampaign(final SCampaign campaign) {

      // Reset on every call so that an earlier campaign's sold-out state does not carry over.
      isSoldOutCampaign = false;

      if (campaign == null) {
        Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_NO_OFFERS_AVAILABLE
            .getValue(getActivity()), null);
        setContentHidden(true);
      } else {
        STag soldOutTag = campaign.getSoldOutTag();
        if (soldOutTag != null) {
          isSoldOutCampaign = true;
        }

        setContentHidden(false);
        mCampaign = campaign;

        // With no images, no new adapter is made and the pager keeps whatever adapter it had.
        if (campaign.getImages().length > 0) {
            LOG.debug("campaign image length: " + campaign.getImages().length);
            Utils.getScreenSize(getActivity());
            int offerImageWidth=Utils.convertDpToPixel(CAMPAIGN_IMAGE_WIDTH_IN_DP,getActivity());
            int offerImageHeight=offerImageWidth;
            mImagesAdapter = new ImagesFragmentAdapter(getChildFragmentManager(),
                    campaign.getImages(), true, offerImageWidth,
                    offerImageHeight);
            mOfferImagePager.setAdapter(mImagesAdapter);

            // The page indicator is attached only when there are two or more images; a single
            // image is just shown at page 0.
            if (campaign.getImages().length > 1) {
                mOfferImageIndicator.setVisibility(View.VISIBLE);
                mOfferImageIndicator.setMaxIndicatorNumber(campaign.getImages().length);
                mOfferImageIndicator.setViewPager(mOfferImagePager);
                imgMagnifyingIcon.setVisibility(View.VISIBLE);
            } else {
                imgMagnifyingIcon.setVisibility(View.VISIBLE);
                mOfferImagePager.setCurrentItem(0);
            }
        }
        mTitleTextView.setText(campaign.getName());
        
        mDetaisContainer.removeAllViews();
        // The description goes into a fresh DetailView each time; the old one is removed first so
        // that calls do not stack views.
        DetailView dView = new DetailView(getActivity(), "DETAILS", campaign.getDescription(), 7);
        mDetaisContainer.addView(dView);


        ArrayList<SOutlet> allCampaignOutlets = getClientDataManager().getOutletsBy(getActivity(),
                campaign.getId());
        // Null when no position is known; then the outlets keep the data manager's order and the
        // distance label is hidden.
        final SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);

        // sort by distance
        if (outletsDistance != null) {
            try {
                // Because zero distances became -1, such outlets sort first. With {A: 2.3, B: -1}
                // and C with no entry, the order is B, A, C. An exception inside compare makes it
                // return 1.
                Collections.sort(allCampaignOutlets, new Comparator<SOutlet>() {
                    @Override
                    public int compare(SOutlet lhs, SOutlet rhs) {
                        // An outlet with no entry in outletsDistance sorts after every outlet
                        // that has one.
                        try {
                            Float lhsDist = outletsDistance.get(lhs.getId());
                            Float rhsDist = outletsDistance.get(rhs.getId());
                            if (lhsDist == null) {
                                return rhsDist == null ? 0 : 1;
                            }
                            if (rhsDist == null) {
                                return -1;
                            }
                            return lhsDist.compareTo(rhsDist);
                        } catch (Exception e) {
                        }
                        return 1;
                    }
                });
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        mOutletsContainer.removeAllViews();
        if (allCampaignOutlets != null) {
            for (int i = 0; i < allCampaignOutlets.size(); i++) {
                SOutlet o = (SOutlet) allCampaignOutlets.get(i);
                // Create a new OutletView for each outlet
                Float dist = null;
                if (outletsDistance != null) {
                    dist = outletsDistance.get(o.getId());
                }
                OutletView oView = new OutletView(getActivity(), o, dist);
                mOutletsContainer.addView(oView);
                // Load only first 3 outlets
                if (i >= 2) {
                    break;
                }
            }
            if (allCampaignOutlets.size() > 3) {
                // display see all option
                mSeeAllOutletTextView.setVisibility(View.VISIBLE);
                
                String htmlStr=getResources().getString(R.string.see_all_outlets);
                // The placeholder in the string resource is replaced by the total outlet count;
                // for 5 outlets the link shows 5. When the outlet list is null, the link keeps its
                // previous visibility.
                htmlStr=htmlStr.replace("**-**",allCampaignOutlets.size()+"");
                mSeeAllOutletTextView.setText(Html.fromHtml(htmlStr), BufferType.SPANNABLE);
            } else {
                mSeeAllOutletTextView.setVisibility(View.GONE);
            }
        }

        // If Distance is not returned from location service, or contain
        // invalid value, hide it
        CharSequence distanceStr = null;
        // The label uses only the first outlet after sorting. It is hidden when that outlet has no
        // entry, or when its distance is -1 or 0; so in the B, A, C example B's -1 hides it.
        if (outletsDistance != null && allCampaignOutlets != null && allCampaignOutlets.size() > 0) {
            Float distance = outletsDistance.get(allCampaignOutlets.get(0).getId());
            if (distance != null && distance != -1 && distance != 0) {
                distanceStr = Utils.formatedDistanceInKm(distance);
            }
        }
        if (distanceStr == null) {
            // hide location group.
            mCampaignDistanceTextView.setVisibility(View.GONE);
        } else {
            mCampaignDistanceTextView.setVisibility(View.VISIBLE);
            mCampaignDistanceTextView.setText(distanceStr);
        }
        // A null campaign T&C clears the text, so text from an earlier campaign is not left
        // behind.
        String s = campaign.gettAndC();
        if (s != null) {
            mCampaignTandCTextView.setText(s);
        } else {
            mCampaignTandCTextView.setText("");
        }
        mGeneralTandCBtn.setText(Html.fromHtml(
              getResources().getString(R.string.terms_and_conds)),
              BufferType.SPANNABLE);

        SubType subType = campaign.getSubType();
        // Both buy types show the price block with the struck-through retail value; every other
        // type hides the price and shows the get-now text instead.
        if (subType == SubType.TRANSACTIONAL || subType == SubType.BUY_ZERO_DOLLAR) {

            mCouponBtn.setText(getResources().getString(R.string.buy_now_upper_text));
            mCouponBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);

            mPriceDetailsContainer.setVisibility(View.VISIBLE);
            mGetNowTextView.setVisibility(View.INVISIBLE);

            // Value
            String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL
                    .getValue(getActivity(), "$");
            // The symbol and format come from configured defaults, with "$" and "%.2f" as
            // fallbacks. For a retail value of 25.5 the struck-through text is $25.50.
            String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
                    .getValue(getActivity(), "%.2f");

            String value = currencySymbol
                    + String.format(pressionFormat, campaign.getRetailValue());
            SpannableString valueText = new SpannableString(value);
            valueText.setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);

            mValueTextView.setText(valueText);

            // Discount
            mDiscountTextView.setText(campaign.getDiscountString());

            // YouPay
            try {
                // If the configured format throws on a float, the catch shows the symbol followed
                // by the raw value, without formatting.
                float campVal = campaign.getCampaignValue();
                String str = currencySymbol + String.format(pressionFormat, campVal);
                mYouPayTextView.setText(str);
            } catch (Exception e) {
                mYouPayTextView.setText(currencySymbol  + campaign.getCampaignValue());
            }

        } else {

            mCouponBtn.setText(getResources().getString(R.string.get_now_upper_text));
            mCouponBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);

            mPriceDetailsContainer.setVisibility(View.INVISIBLE);
            mGetNowTextView.setVisibility(View.VISIBLE);
        }

        // End date
        try {
            if (!isSoldOutCampaign) {
                Date endDate = campaign.getEndTime();
                // format
                DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                String dateThru = "ENDS " + formatter1.format(endDate);

                mDateTextView.setText(dateThru);

            } else {
                mDateTextView.setText("ENDED");
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        // track view action
        if (getArguments() != null
                && getArguments().containsKey("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT")) {
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.ALERT,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        } else {
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.BROWSE,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        }

        // Handle fully booked coupons
        if (isSoldOutCampaign) {
          mCouponBtn.setBackgroundResource(R.drawable.soldout_btn_bg);
          mCouponBtn.setText(soldOutTag.getName());
          mImgOfferDetailsSoldoutTextView.setText(soldOutTag.getName());
          mImgOfferDetailsSoldoutTextView.setVisibility(View.VISIBLE);
          
          // hide all details, just show title and get now button
          mPriceDetailsContainer.setVisibility(View.INVISIBLE);
          mGetNowTextView.setVisibility(View.INVISIBLE);
          mDateTextView.setVisibility(View.INVISIBLE);
        }
        
        // Refreshes the pager when an adapter exists, including one left from an earlier call.
        if(mImagesAdapter!=null &&mOfferImagePager!=null){
            mImagesAdapter.notifyDataSetChanged();
        }
        // Non-sold-out campaigns get the normal button background again, so a sold-out style from
        // an earlier call does not remain.
        if (!isSoldOutCampaign) {
            mCouponBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);
        }
      }
    }

    /**
     * Signed-out users go to sign-in with FOLLOW_BTN_REQUEST_CODE; after a successful sign-in,
     * onActivityResult calls onClick on the follow button again. Signed-in users open the follow
     * screen for this campaign's id.
     */
    private void follow() {
    	LOG.info("follow");
    	if (mCampaign != null) {
              if (!(getClientDataManager().isSignedIn(getActivity()))) {
                  requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
              } else {
                  Bundle b = new Bundle(2);
                  b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
                  b.putInt("FOLLOW_ID", mCampaign.getId());
                  MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
              }
    	}
    }
    
  /**
   * Returns an empty string when no campaign is loaded. Otherwise it fills the template stored
   * under the given key with the campaign id, merchant id and current location id, so every share
   * method gets text for the same campaign.
   */
  private String formatedContent(Defaults key) {
    String fmtContent = mCampaign == null ? "" :
        Utils.getFormatedShareMessage(getActivity(), mCampaign.getId(),
            mCampaign.getMerchantId(),
            LocationSelectFragment.getCurrentLocationId(getActivity()),
            null, null, key.getValue(getActivity()));
    return fmtContent;
  }
  
    protected void shareByFacebook() {
        LOG.info("share by Facebook");
        connectFacebook();
    }

    /**
     * Callback for Facebook connect
     * 
     * @param success
     *            indicate connection success or failed
     */
    @Override
    protected void onFacebookConnectCallback(boolean success) {
      LOG.info("Facebook connect Callback is success: " + success);
      try {
        // On a successful connect, the name, caption, description, link and image are each built
        // from their own template. The super call runs whatever the outcome.
        if (success) {
          shareByFacebook(formatedContent(Defaults.CAMP_FB_SHARE_NAME),
              formatedContent(Defaults.CAMP_FB_SHARE_CAPTION),
              formatedContent(Defaults.CAMP_FB_SHARE_DESC),
              formatedContent(Defaults.CAMP_FB_SHARE_LINK),
              formatedContent(Defaults.CAMP_FB_SHARE_IMAGE));
        } else {
          LOG.warn("connect Facebook failed");
        }
      } catch (Exception e) {
        Utils.printException(e, LOG);
      }
      super.onFacebookConnectCallback(success);
    }

    /**
     * Callback for Facebook share
     * 
     * @param success
     *            indicate sharing is success or failed
     */
    @Override
    protected void onFacebookShareCallback(boolean success) {
      LOG.info("onFacebook share callback is sucess: " + success);
        // Only a successful share is tracked, with the FB action type and the campaign id; the
        // super call always runs.
        if (success) {
            // share success
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.FB,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        }
        super.onFacebookShareCallback(success);
    }

    @Override
    protected void shareByEmail() {
      LOG.info("share by Email");
      try {
        // The email's title and body come from two separate templates; nothing is shared when no
        // campaign is loaded.
        if (mCampaign != null) {
          String formattedContent = formatedContent(Defaults.CAMP_EMAIL_SHARE_MSG);
          shareByEmail(null,
              formatedContent(Defaults.CAMP_EMAIL_SHARE_TITLE),
              formattedContent);
        }
      } catch(Exception e) {
        Utils.printException(e, LOG);
      }
    }

    @Override
    protected void onEmailShareCallback(boolean success) {
        LOG.info("onEmail share callback is success: " + success);
        if (success) {
            // share success
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.EMAIL,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        }
        super.onEmailShareCallback(success);
    }

    @Override
    protected void shareBySMS() {
        LOG.info("share by SMS");
        shareBySMS(formatedContent(Defaults.CAMP_SMS_SHARE_MSG));
    }

    @Override
    protected void onWhatsAppShareCallback(boolean success) {
        LOG.info("on Whats app share Callback is success: " + success);
        if (success) {
            // share success
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.WHATS_APP,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        }
        super.onWhatsAppShareCallback(success);
    }

    @Override
    protected void shareByWeChat() {
        LOG.info("share by WeChat");
        // Uses the same template key as the WhatsApp share, so both apps get the same message.
        shareByWeChat(formatedContent(Defaults.CAMP_WHTATSPP_SHARE_MSG));
    }

    @Override
    protected void shareByWhatsApp() {
        LOG.info("share by WhatsApp");
        shareByWhatsApp(formatedContent(Defaults.CAMP_WHTATSPP_SHARE_MSG));
    }

    @Override
    protected void onSMSShareCallback(boolean success) {
        LOG.info("onSMS share callback is success: " + success);
        if (success) {
            // share success
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.SMS,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        }
        super.onSMSShareCallback(success);
    }
    
    @Override
    protected void shareByTwitter(){
    	LOG.info("shareBy Twitter");
    	shareByTwitter(formatedContent(Defaults.CAMP_TWITTER_SHARE_MSG));
    }

    @Override
    protected void onTwitterShareCallback(boolean success) {
        LOG.info("on Twitter share callback");
        if (success) {
            // share success
            TrackingTask.trackActionAsync(getActivity(), TrackActionType.TWITTER,
                    TrackObjectType.CAMPAIGN, mCampaign.getId());
        }
        super.onTwitterShareCallback(success);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.info("on Activity Result");
        // For each code, the click is replayed only on RESULT_OK and only if the user is now
        // signed in. Coupon and follow call onClick directly; Facebook and share use performClick,
        // which reaches onClick through the listener set in initializeView.
        if (requestCode == MY_COUPON_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (getClientDataManager().isSignedIn(getActivity())) {
                    // simulate button click
                    onClick(mCouponBtn);
                }
                // else nothing
            }
        } else if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (getClientDataManager().isSignedIn(getActivity())) {
                    // simulate button click
                    onClick(mFollowBtn);
                }
                // else nothing
            }
        } else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
          if (resultCode == Activity.RESULT_OK) {
            if (getClientDataManager().isSignedIn(getActivity())) {
              // simulate button click
              mFacebookBtn.performClick();
            }
            // else nothing
          }
        } else if (requestCode == SHARE_BTN_REQUEST_CODE ) {
          if (resultCode == Activity.RESULT_OK) {
            if (getClientDataManager().isSignedIn(getActivity())) {
              // simulate button click
              mShareBtn.performClick();
            }
            // else nothing
          }
        }
        // The super call runs for every request code, including the four handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Records the screen name on every start; a tracking failure is only logged.
            TrackingUtils.trackViewName(getActivity(), "Offer Details");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }
    
    @Override
    public void onStop(){
        // Clearing the reference makes loadCampaign's final notify step skip until a new adapter
        // is created for a campaign with images.
        if(mImagesAdapter!=null){
            mImagesAdapter=null;
        }
        super.onStop();
    }

}
