/*
 * Shows one coupon and the campaign it belongs to. loadContentInBackground reads the coupon id
 * from the arguments, looks up the coupon and its campaign, and computes the distance from the
 * client's current position to every known location. loadView then waits briefly on a worker
 * thread and calls loadCampaign on the UI thread, which fills the fields, images, outlets sorted
 * by distance, price block and status from that state. Clicks lead to redeeming, following,
 * sharing or terms screens. Actions that need sign-in start the sign-in screen for a result, and
 * onActivityResult replays the click once the user is signed in.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.eys.adapter.ImagesFragmentAdapter;
import com.mimelor.eys.asynctasks.TrackingTask;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment behind the coupon detail screen; it also handles clicks for every button and link it
 * wires up in initializeView and loadView.
 */
public class CouponDetailsFragment extends MimelorFragment implements
		android.view.View.OnClickListener {

	protected ViewGroup mMainView;
	protected TextView mTitleTextView;
	protected Button mCouponBtn;
	protected ViewGroup mPriceDetailsContainer;
	protected TextView mValueTextView;
	protected TextView mDiscountTextView;
	protected TextView mYouPayTextView;
	protected TextView mDateTextView;
	protected TextView mGetNowTextView;
	protected ViewGroup mDetaisContainer;
	protected ViewGroup mRetailerDescriptionContainer;
	protected ImageView mRetailerImageView;
	protected Button mGeneralTandCBtn;
	protected ViewGroup mRetailerContainer;
	protected TextView mSeeAllOutletTextView;
	protected TextView mCampaignTandCTextView;
	protected ViewGroup mOutletsContainer; /* contain outlets */
	private TextView mValueLabel;
	private TextView mDiscountLabel;
	private TextView mYouPayLabel;
	protected TextView mCampaignDistanceTextView;

	protected ViewPager mCouponImagePager;
	protected CirclePageIndicator mCouponImageIndicator;
	protected RelativeLayout mOfferImagesLayout;
	private ImageView imgMagnifyingIcon;

	protected LinearLayout llOfferDiscountLayout;

	protected SCoupon mCoupon;
	protected SCampaign mCampaign;

	protected ImageButton mShareBtn;
	protected ImageButton mFacebookBtn;
	protected ImageButton mFollowBtn;
	
	protected ImagesFragmentAdapter mImagesFragmentAdapter;
	
	/**
	 * Maps a location id to its distance from the current coordinates; only entries with a
	 * non-negative distance are kept. Stays null when the client has no usable coordinates, and
	 * computeOutletsDistance then returns null.
	 */
	protected SparseArray<Float> mLocationsDistances;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Request codes sent with the sign-in screen and matched again in onActivityResult to know
	 * which action to replay.
	 */
	final static int MY_COUPON_BTN_REQUEST_CODE = 3000;
	final static int FOLLOW_BTN_REQUEST_CODE = 4000;
	final static int FACEBOOK_BTN_REQUEST_CODE = 4100;
	final static int SHARE_BTN_REQUEST_CODE = 4200;
	
	/**
	 * Passes the offer details layout to the base fragment, which inflates it.
	 */
	public CouponDetailsFragment() {
		super(R.layout.offer_details);
	}

	@Override
	protected void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
			setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		// The content stays hidden and the loading view stays up until loadView's delayed task
		// runs loadCampaign and hideLoadingView.
		setContentHidden(true);
		hideInsideLoadingView();
		hideLoadingView();
		showLoadingView();

		mMainView = (ViewGroup) getView().findViewById(
				R.id.scrOfferMainLayout);
		mTitleTextView = (TextView) getView().findViewById(R.id.tvOfferTitle);
		mCouponBtn = (Button) getView().findViewById(R.id.btnOfferBuyNow);

		mPriceDetailsContainer = (ViewGroup) getView().findViewById(
				R.id.rlOfferPriceContainerLayoutChild);
		
		mValueTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.tvOfferValue);
		mDiscountTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.tvOfferDiscount);
		mYouPayTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.tvOfferYouPay);

		mDateTextView = (TextView) getView().findViewById(R.id.tvOfferDate);
		mGetNowTextView = (TextView) getView().findViewById(
				R.id.tvOfferGetNowCouponPayInStore);
		mDetaisContainer = (ViewGroup) getView().findViewById(
				R.id.rlOfferDetailLayout);
		mRetailerDescriptionContainer = (ViewGroup) getView().findViewById(
				R.id.rlOfferRetailerDetailLayout);
		mRetailerImageView = (ImageView) getView().findViewById(
				R.id.imgOfferRetailer);
		mRetailerContainer = (ViewGroup) getView().findViewById(
				R.id.llOfferRetailerLayout);

		mOutletsContainer = (ViewGroup) getView().findViewById(
				R.id.llOfferOutletsLayout);

		mGeneralTandCBtn = (Button) getView().findViewById(R.id.btnOfferTandC);
		mGeneralTandCBtn.setOnClickListener(this);
		
		llOfferDiscountLayout = (LinearLayout) getView().findViewById(
				R.id.llOfferDiscountLayout);

		mCampaignTandCTextView = (TextView) getView().findViewById(
				R.id.tvOfferCampgainTandC);
		mSeeAllOutletTextView = (TextView) getView().findViewById(
				R.id.tvOfferOutletsSeeAll);
		mSeeAllOutletTextView.setOnClickListener(this);
		mValueLabel = (TextView) getView().findViewById(R.id.tvOfferValueLabel);
		mDiscountLabel = (TextView) getView().findViewById(
				R.id.tvOfferDiscountLabel);
		mYouPayLabel = (TextView) getView().findViewById(
				R.id.tvOfferYouPayLabel);
		mCampaignDistanceTextView = (TextView) getView().findViewById(R.id.tvOfferDistance);
		
		imgMagnifyingIcon = (ImageView) getView().findViewById(R.id.imgOfferDetailsMagnifying);

		mOfferImagesLayout = (RelativeLayout) getView().findViewById(R.id.flOfferImageLayout);
		
		mShareBtn	= (ImageButton) getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);
		mFacebookBtn	= (ImageButton) getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);
		mFollowBtn	= (ImageButton) getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);
		
		// The image area is a square 160 dp wide, converted to pixels; loadCampaign passes the
		// same size to the image adapter.
		try{
			
			Utils.getScreenSize(getActivity());
			int width = Utils.convertDpToPixel(160f, getActivity());
			int height = width;
			
			mOfferImagesLayout.setLayoutParams(new LinearLayout.LayoutParams(width,height));
			mCouponImagePager = (ViewPager) getView().findViewById(R.id.pagOfferImage);
			mCouponImageIndicator = (CirclePageIndicator) getView().findViewById(
					R.id.indOfferImage);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

	}
	

	@Override
	protected void setViewVisible(boolean visible) {
		if (visible) {
			setVisiblity(View.VISIBLE);
		} else {
			setVisiblity(View.INVISIBLE);
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		SCoupon coupon;

		Integer couponId;
		SCampaign camp;

		coupon = null;
		if (getArguments() != null
				&& getArguments().containsKey("COUPON_ID")) {
			couponId = getArguments().getInt("COUPON_ID");
			if (couponId != null) {
				coupon = getClientDataManager().getCouponById(getActivity(),
						couponId);
			}
		}

		if (coupon == null) {
			getActivity().finish();
		} else {
			camp = getClientDataManager().getCampaignById(getActivity(),
					coupon.getCampaignId());
			if (camp == null) {
				getActivity().finish();
			} else {
				mCoupon = coupon;
				mCampaign = camp;
				
				
				Double lat = getClientDataManager().getLatitude();
				Double lng = getClientDataManager().getLongitude();
				// Coordinates that are null, exactly 0 or exactly -1 are treated as no known
				// position, so no distances are computed and no distance is shown later.
				if(lat != null && lng != null && 
						lat.doubleValue() != 0.0f && lng.doubleValue() != 0.0f &&
						lat.doubleValue() != -1.0f && lng.doubleValue() != -1.0f){
					mLocationsDistances = new SparseArray<Float>();
					ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
					for(SLocation l : locations){
						// Each location is handled inside its own try block, so a location with
						// bad coordinates is logged and skipped without losing the others.
						try{
							Float dist = Utils.distance(
									lat, 
									lng, 
									l.getCoordinates().getLatitude(), 
									l.getCoordinates().getLongitude());
							if(dist != null && dist >= 0){
								mLocationsDistances.put(l.getId(), dist);
							}
						} catch(Exception e){
							Utils.printException(e, LOG);
						}
					}
				}

			}
		}
	}

	/**
	 * Hides or shows only the inner scroll layout; INVISIBLE keeps its size, so the screen does
	 * not jump when the content appears.
	 */
	private void setContentHidden(boolean hidden) {
		LOG.info("SetContentHidden");
		try {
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
	 * Builds a map from outlet id to the distance of that outlet's location, leaving out outlets
	 * with no location id or no computed distance. A distance of exactly 0 is stored as -1. For
	 * example, an outlet whose location is 0 km away is stored as -1, so it sorts first in
	 * loadCampaign but shows no distance label. Returns null when no distances exist or outlets is
	 * null.
	 */
	private SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets){
		SparseArray<Float> outletsDistance	= null;
					// compute the distance between the selected campaign's outlets w.r to the current location.
					if( mLocationsDistances != null && outlets != null ){
						outletsDistance = new SparseArray<Float>();
						for(SOutlet o : outlets){
							Integer locId = o.getLocationId();
							if(locId!= null){
								Float distance = mLocationsDistances.get(locId);
								if(distance != null){
									if (distance == 0.0) {
										distance = -1.0f;
									}
									outletsDistance.put(o.getId(), distance);
								}
							}
						}
					}
					return outletsDistance;
	}

	@Override
	protected void loadView() {
		mCouponBtn.setOnClickListener(this);
		
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(600);
					
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							loadCampaign(mCoupon, mCampaign);
							hideLoadingView();
						}
					});
				} catch(Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}).start();
	}

	/**
	 * Content is loaded once: no update is requested, and refreshing does nothing.
	 */
	@Override
	protected boolean shouldUpdateContent() {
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
	 * Does nothing when already signed in. Otherwise it opens the sign-in screen without asking
	 * for a result and passes the close-after flag, creating a bundle if none was given.
	 */
	private void requestLogin(Bundle b, boolean showCloseAfter) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(),
					SigninFragment.class, b);
		}
	}
	
	/**
	 * A signed-out user is sent to sign in first. Otherwise the redeem screen gets both the
	 * campaign id and the coupon id, but only once both have been loaded.
	 */
	private void callbackRedeemeNow() {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			requestLogin(null, true);
		} else if (mCoupon != null && mCampaign != null) {
			Bundle b = new Bundle();
			b.putInt("CAMPAIGN_ID", mCampaign.getId());
			b.putInt("COUPON_ID", mCoupon.getId());
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), RedeemCouponFragment.class, b);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == mCouponBtn) {
			if (mCampaign != null && mCoupon != null) {
				SCoupon.CouponStatus couponStatus;
				couponStatus = mCoupon.getStatus();

				if (mCampaign.getSubType() != null
						&& couponStatus != null) {
					if (couponStatus == SCoupon.CouponStatus.NEW) {
						callbackRedeemeNow();
					}
				} else {
					LOG.debug("Something is wrong transactionType or coupon status is null");
				}
			}
		}
		else if (v == mShareBtn) {
			// A signed-out user is sent to sign in with SHARE_BTN_REQUEST_CODE; onActivityResult
			// clicks the share button again after a successful sign-in.
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			} else {
				showShareOptions();
			}
		}
		else if (v == mFacebookBtn) {
			// Goes on only when the connectivity helper returns true, and checks sign-in after
			// that.
			if(Utils.showInternetConnectionErrorIfnoInternet(getActivity())){
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				} else {
					shareByFacebook();
				}
			}
		}else if (v == mFollowBtn) {
			follow();
		}
		else if (v == mGeneralTandCBtn) {
			Bundle argu	= new Bundle();
			argu.putString("weburl", Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(),WebviewFragment.class,argu);
		}
		else if(v == mSeeAllOutletTextView){
			LOG.debug("see all outlets");
			Bundle argu = new Bundle();
			argu.putInt("CAMPAIGN_ID",mCampaign.getId());
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreDirectoryFragment.class,argu);
		}
	}

	/**
	 * Changes the visibility of the outer scroll layout only.
	 */
	public void setVisiblity(int visible) {
		mMainView.setVisibility(visible);
	}

	/**
	 * With a missing coupon or campaign it hides the whole fragment view. Otherwise it renders
	 * every section. A subtype and a coupon status are both needed for anything to be drawn.
	 */
	private void loadCampaign(SCoupon coupon, SCampaign campaign) {
		if (campaign == null || coupon == null) {
			if (getView() != null) {
				getView().setVisibility(View.INVISIBLE);
			}
		} else {
			setContentHidden(false);
			this.mCampaign = campaign;
			this.mCoupon = coupon;
			SCoupon.CouponStatus couponStatus = this.mCoupon.getStatus();
			SCampaign.SubType subType = campaign.getSubType();
			if (subType != null && couponStatus != null) {
				
				// The pager indicator is shown only for two or more images; the magnifying icon is
				// shown whenever there is at least one image.
				if (campaign.getImages().length > 0) {	
					Utils.getScreenSize(getActivity());
					int width = Utils.convertDpToPixel(160f, getActivity());
					int height = width;
					mImagesFragmentAdapter = new ImagesFragmentAdapter(
							getChildFragmentManager(), campaign.getImages(),true, width, height);
					
					mCouponImagePager.setAdapter(mImagesFragmentAdapter);
					if (campaign.getImages().length > 1) {

						mCouponImageIndicator.setVisibility(View.VISIBLE);
						mCouponImageIndicator.setViewPager(mCouponImagePager);
						mCouponImageIndicator.setMaxIndicatorNumber(campaign.getImages().length);
						imgMagnifyingIcon.setVisibility(View.VISIBLE);
					}else {
						imgMagnifyingIcon.setVisibility(View.VISIBLE);
					}

				}
				
				mTitleTextView.setText(campaign.getName());
				
				MimelorViewFactory.DetailView detView = new MimelorViewFactory.DetailView(getActivity(),
						"DETAILS",
						campaign.getDescription(),
						7);
				
				mDetaisContainer.addView(detView);
				
				ArrayList<SOutlet> allCampaignOutlets = getClientDataManager().getOutletsBy(getActivity(), campaign.getId());
				
				SparseArray<Float> outletsDistance;
				// compute the distance between the selected campaign's outlets w.r to the current location.
				outletsDistance	= computeOutletsDistance(allCampaignOutlets);
				if(outletsDistance != null){
					try{
						// Sorts by ascending distance, and outlets without a distance go last. For
						// example, distances {A: 2.0, B: none, C: 0.5} give C, A, B. Two outlets
						// without distances compare equal, and an exception in the comparator
						// yields 1.
						final SparseArray<Float> outletsDistance_final = outletsDistance;
						// Outlets with no entry in the distance map sort after the others.
						// Outlets with a known distance come first in ascending order.
						Collections.sort(allCampaignOutlets, new Comparator<SOutlet>() {
							public int compare(SOutlet lhs, SOutlet rhs) {
								int i1 = 1;
								try{
									Float lhsDist = outletsDistance_final.get(lhs.getId());
									Float rhsDist = outletsDistance_final.get(rhs.getId());
									if(lhsDist == null || rhsDist == null){
										i1 = (lhsDist == null ? 1 : 0) - (rhsDist == null ? 1 : 0);
									} else {
										i1 = lhsDist.compareTo(rhsDist);
									}
									
								} catch(Exception e){
								}
								return i1;
							}});
					} catch (Exception e){
						Utils.printException(e, LOG);
					}
				}
				// The container is cleared first so the outlets are not added twice. The loop
				// stops after index 2, so at most three outlets are listed.
				mOutletsContainer.removeAllViews();
				if(allCampaignOutlets != null){
					for(int i = 0; i < allCampaignOutlets.size(); i++){
						SOutlet o = allCampaignOutlets.get(i);
						Float dist	= null;
						if(outletsDistance != null){
							dist = outletsDistance.get(o.getId());
						}
						MimelorViewFactory.OutletView oView	= new MimelorViewFactory.OutletView(getActivity(), o, dist);
						mOutletsContainer.addView(oView);
						if(i >=2){
							break;
						}
					}
					// With more than three outlets, the "see all" link shows the total count; it
					// replaces the **-** placeholder in the string resource with the size, e.g. 7.
					if(allCampaignOutlets.size() > 3){
						mSeeAllOutletTextView.setVisibility(View.VISIBLE);
						String htmlStr = getResources().getString(R.string.see_all_outlets);
						htmlStr	= htmlStr.replace("**-**", ""+ allCampaignOutlets.size());
						mSeeAllOutletTextView.setText(Html.fromHtml(htmlStr), TextView.BufferType.SPANNABLE);
					} else {
						mSeeAllOutletTextView.setVisibility(View.GONE);
					}
				}
				CharSequence distanceStr	= null;
				if(outletsDistance != null
						&& allCampaignOutlets != null
						&& allCampaignOutlets.size() > 0){
					
					// After sorting, the first outlet is the nearest one. Its distance is shown
					// only when present and not -1 or 0, so an outlet stored as -1 for zero
					// distance hides the label.
					Float distance	= outletsDistance.get(allCampaignOutlets.get(0).getId());
					if(distance != null && distance != -1.0f && distance != 0.0f){
						distanceStr = Utils.formatedDistanceInKm(distance);
					}
				}
				if(distanceStr == null){
					mCampaignDistanceTextView.setVisibility(View.GONE);
				} else {
					mCampaignDistanceTextView.setVisibility(View.VISIBLE);
					mCampaignDistanceTextView.setText(distanceStr);
				}

				CharSequence tAndCStr = campaign.gettAndC();
				if(tAndCStr != null){
					mCampaignTandCTextView.setText(Html.fromHtml(tAndCStr.toString()));
				} else{
					mCampaignTandCTextView.setText("");
				}
				mGeneralTandCBtn.setText(Html.fromHtml(getResources().getString(R.string.terms_and_conds)), TextView.BufferType.SPANNABLE);
				
				String couponExpireTimeStr = null;
				String couponTimeStr = null;
				// Both dates use the device locale. If formatting fails, the strings stay null;
				// the status branches below then hide the date line.
				try{
					DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy",Locale.getDefault());
					couponExpireTimeStr	= formatter1.format(mCoupon.getCouponExpirationTime());
					couponTimeStr	= formatter1.format(mCoupon.getTime());
				} catch(Exception e){
					Utils.printException(e, LOG);
				}
				
				// Runs before the status branches so that, for redeemed or expired coupons, their
				// date text, button style and hidden price block override what the subtype info
				// set.
				showCampaignSubTypeInfo(campaign, couponExpireTimeStr);
				
				if (couponStatus == SCoupon.CouponStatus.NEW) {
					mCouponBtn.setText(getResources().getString(R.string.redeem_upper_text));
				}else if (couponStatus == SCoupon.CouponStatus.REDEEMED || couponStatus == SCoupon.CouponStatus.REDEEMED_OFFLINE) {
					if(couponTimeStr != null){
						
						mCouponBtn.setText(R.string.redeemed_upper_text);
						mDateTextView.setText(TextUtils.concat(getResources()
							.getString(R.string.redeemed_upper_text) + " " + couponTimeStr));
						mDateTextView.setVisibility(View.VISIBLE);
					} else {
						mCouponBtn.setText(getResources().getString(R.string.redeemed_upper_text));
						mDateTextView.setVisibility(View.INVISIBLE);
					}
					mCouponBtn.setBackgroundResource(R.drawable.redeemed_btn_bg);
					if(campaign.getType() == SCampaign.Type.REWARD){
						llOfferDiscountLayout.setVisibility(View.GONE);
					}
					mCouponBtn.setEnabled(false);
					mPriceDetailsContainer.setVisibility(View.INVISIBLE);
					mGetNowTextView.setVisibility(View.INVISIBLE);
					
				} else if (couponStatus == SCoupon.CouponStatus.EXPIRED) {
					if (couponExpireTimeStr != null) {
						mCouponBtn.setText(R.string.expired_upper_text);
						mDateTextView.setText(TextUtils.concat(getResources()
							.getString(R.string.expired_upper_text) + " " + couponExpireTimeStr));
						mDateTextView.setVisibility(View.VISIBLE);
					} else {
						mCouponBtn.setText(getResources().getString(R.string.expired_upper_text));
						mDateTextView.setVisibility(View.INVISIBLE);
					}
					mCouponBtn.setBackgroundResource(R.drawable.expired_btn_bg);
					if(campaign.getType() == SCampaign.Type.REWARD){
						llOfferDiscountLayout.setVisibility(View.GONE);
					}
					mCouponBtn.setEnabled(false);
					mPriceDetailsContainer.setVisibility(View.INVISIBLE);
					mGetNowTextView.setVisibility(View.INVISIBLE);
					
				} 
				
				// Records a browse event for the campaign each time the details are rendered.
				TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.BROWSE, SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());

			} else {
				LOG.debug("Something is wrong transactionType or coupon status is null");
			}
		}

	}
	
	/**
	 * Fills the price block and the "redeem by" line from the campaign passed in; the parameter
	 * shadows the field of the same name.
	 */
	private void showCampaignSubTypeInfo(SCampaign mCampaign,String couponExpireTimeStr ){
		
		
		SCampaign.Type campaignType = mCampaign.getType();
		SCampaign.SubType campaignSubType= mCampaign.getSubType();
		
		if(campaignType == SCampaign.Type.CAMPAIGN){
			if(campaignSubType == SCampaign.SubType.TRANSACTIONAL || campaignSubType == SCampaign.SubType.BUY_ZERO_DOLLAR){
				mCouponBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);
				
				// The symbol and number format come from configurable defaults, with "$" and
				// "%.2f" as fallbacks. For example, a retail value of 19.5 gives "$19.50".
				String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL.getValue(getActivity(),"$");
				String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(),"%.2f");
				String value = currencySymbol+String.format(pressionFormat, mCampaign.getRetailValue());
				mValueTextView.setText(value);
				mDiscountTextView.setText(mCampaign.getDiscountString());
				// If the configured format does not accept a float, String.format throws, and the
				// raw value is appended after the symbol instead.
				try {
					float  campVal = mCampaign.getCampaignValue();
					String str = currencySymbol+String.format(pressionFormat, campVal);
					mYouPayTextView.setText(str);
				} catch(Exception e) {
					mYouPayTextView.setText(currencySymbol + mCampaign.getCampaignValue());
				}
				mPriceDetailsContainer.setVisibility(View.VISIBLE);
				mGetNowTextView.setVisibility(View.INVISIBLE);
				mDateTextView.setText("REDEEM BY "+couponExpireTimeStr);
				
			} else{
				mCouponBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);
				mPriceDetailsContainer.setVisibility(View.INVISIBLE);
				mGetNowTextView.setVisibility(View.VISIBLE);
				mGetNowTextView.setText(R.string.redeem_coupon_in_store_text);
				mDateTextView.setText("REDEEM BY "+couponExpireTimeStr);
			}
		}else if(campaignType == SCampaign.Type.REWARD){
			mValueLabel.setText(getString(R.string.reward_detail_value_text));
			mDiscountLabel.setText(getString(R.string.reward_detail_available_text));
			mPriceDetailsContainer.setVisibility(View.VISIBLE);
			mGetNowTextView.setVisibility(View.INVISIBLE);
			
			String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL.getValue(getActivity(),"$");
			String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(),"%.2f");
			float retailValue = mCampaign.getRetailValue();
			String value = null;
			
			// Whole values drop the decimals: 20.0 prints "$20", while 19.5 prints "$19.50" with
			// the default format.
			if((retailValue - (long) retailValue) > 0){
				value =  currencySymbol+String.format(pressionFormat, retailValue);
			}else{
				value =  currencySymbol+String.valueOf((long)retailValue);
			}
			
			// for adding strike-through to the retail value.
			SpannableString valueText = new SpannableString(value);
			// The strike-through spans the whole value text, from index 0 to its length.
			valueText.setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);
			
			mValueTextView.setText(valueText);
			try{
				mDateTextView.setText("REDEEM BY "+couponExpireTimeStr);
			}catch(Exception e){
				Utils.printException(e, LOG);
			}
			
			// For rewards, the discount field shows how many coupons are still available.
			if(mCampaign.getCouponsAvailable() != null)
				mDiscountTextView.setText(String.valueOf(mCampaign.getCouponsAvailable().intValue()));
			
			if(mCampaign.getSubType() == SCampaign.SubType.POINT){
				try {
					
					mYouPayLabel.setText(mCampaign.getCurrency());
					
					float  campVal = mCampaign.getCampaignValue();
					String str;
					// Whole point values print without the currency symbol, e.g. 150.0 prints
					// "150". Fractional ones get the symbol and the configured format.
					if((campVal - (long) campVal) > 0){
						str =  currencySymbol+String.format(pressionFormat, campVal);
					}else{
						str =  String.valueOf((long)campVal);
					}
					mYouPayTextView.setText(str);
				} catch(Exception e) {
					mYouPayTextView.setText(currencySymbol + mCampaign.getCampaignValue());
				}
			}else if(mCampaign.getSubType() == SCampaign.SubType.STAMP){

				mYouPayLabel.setText(getString(R.string.reward_subtype_stamp_currency_text));
				// The float value is concatenated as is, so a value of 5 prints "5.0" followed by
				// a space and the campaign's currency.
				String visitInfo = mCampaign.getCampaignValue()+" "+mCampaign.getCurrency();
				mYouPayTextView.setText(visitInfo);
			}else if(mCampaign.getSubType() == SCampaign.SubType.OPEN){
				mYouPayTextView.setText("");
				mYouPayTextView.setVisibility(View.GONE);
				mYouPayLabel.setText(getString(R.string.reward_subtype_open_currency_text));
			}
			
		}

	}

	/**
	 * Needs a loaded campaign. A signed-out user goes to sign in with FOLLOW_BTN_REQUEST_CODE;
	 * otherwise the follow screen gets the type and campaign id.
	 */
	private void follow() {
		if(mCampaign != null){
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
			} else {
				Bundle b	= new Bundle(2);
				b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
				b.putInt("FOLLOW_ID", mCampaign.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),FollowFragment.class,b);
			}
		}
	}
	
	/**
	 * Only starts the connection; the actual share happens in onFacebookConnectCallback once the
	 * connection succeeds.
	 */
	protected void shareByFacebook() {
		connectFacebook();
	}		

	@Override
	protected void onFacebookConnectCallback(boolean connected) {
		if(connected){
			try {
				shareByFacebook(formatedContent(Constants.Defaults.CAMP_FB_SHARE_NAME), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_CAPTION), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_DESC), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_LINK), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_IMAGE));
			} catch (Exception e) {
				Utils.printException(e,LOG);
			}
		}
	}	
	
	@Override
	protected void onFacebookShareCallback(boolean success) {
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onFacebookShareCallback(success);
	}

	/**
	 * Fills the template stored under the key with the campaign id, the merchant id and the
	 * current location id. Returns an empty string when no campaign is loaded.
	 */
	private String formatedContent(Constants.Defaults key) {
		return mCampaign == null ? "" : 
			Utils.getFormatedShareMessage(getActivity(), mCampaign.getId(),
					mCampaign.getMerchantId(), LocationSelectFragment.getCurrentLocationId(getActivity()), 
					null, null, key.getValue(getActivity()));
	}
	

	@Override
	protected void shareByEmail() {
		try{
			if(mCampaign != null){
				String formattedContent = formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_MSG);
				shareByEmail(null, formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_TITLE), formattedContent);
			}
		} catch(Exception e){
			Utils.printException(e, LOG);
		}
	}	
	
	@Override
	protected void onEmailShareCallback(boolean success) {
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onEmailShareCallback(success);
	}



	@Override
	protected void shareBySMS(){
		shareBySMS(formatedContent(Constants.Defaults.CAMP_SMS_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean success) {
		if(success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onSMSShareCallback(success);
	}

	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		if(success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onWhatsAppShareCallback(success);
	}

	@Override
	protected void shareByWhatsApp(){
		shareByWhatsApp(formatedContent(Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG));
	}	

	@Override
	protected void shareByTwitter() {
		shareByTwitter(formatedContent(Constants.Defaults.CAMP_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean success) {
		if(success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onTwitterShareCallback(success);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == MY_COUPON_BTN_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				onClick(mCouponBtn);
			}
		} else if(requestCode == FOLLOW_BTN_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				onClick(mFollowBtn);
			}
		} else if(requestCode == FACEBOOK_BTN_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mFacebookBtn.performClick();
			}
		} else if(requestCode == SHARE_BTN_REQUEST_CODE){
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mShareBtn.performClick();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	

	/**
	 * Unlike requestLogin, it marks the request as wanting a result and starts it from this
	 * fragment, so the result comes back here with reqCode.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter,int reqCode) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if(b == null){
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, reqCode);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try{
			TrackingUtils.trackViewName(getActivity(), "Coupon Detail View");
		}catch(Exception e){
			Utils.printException(e, LOG);
		}
	}

}
