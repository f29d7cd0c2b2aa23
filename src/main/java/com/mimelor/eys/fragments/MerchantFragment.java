/*
 * Shows one merchant's details: an optional wide lifestyle image, a thumbnail, a description
 * block, and the merchant's or a campaign's outlets, sorted by distance from the user's
 * coordinates. loadContentInBackground reads the ids from the arguments and fetches the merchant
 * into mMerchant, and loadView expects that field to be set already: it renders through
 * updateWithMerchant or finishes the activity. The share and Facebook buttons require sign-in;
 * when the user is signed out they open the sign-in screen for a result, and onActivityResult
 * replays the click once sign-in succeeds. Each successful email, SMS, Twitter, WhatsApp or
 * Facebook share callback reports a tracking action for this merchant.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.eys.asynctasks.TrackingTask;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MerchantFragment extends MimelorFragment implements View.OnClickListener {
	
	/**
	 * Request codes passed to the sign-in screen; onActivityResult matches them to decide which
	 * button's action to replay.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	
	private Logger LOG = LoggerFactory.getLogger(this.getClass());
	private RelativeLayout rlMerchantDetails;
	/**
	 * Stays null when there are no arguments, and is 0 when CAMPAIGN_ID is absent; a nonzero value
	 * switches the outlet list from the merchant's outlets to the campaign's outlets.
	 */
	private Integer mCampaignId;
	private ViewGroup mOutletContainer;
	private SMerchant mMerchant;
	private ImageView mBigImageView;
	private ImageView mThumbImageView;
	private ImageButton mShareBtn;
	private ImageButton mFollowBtn;
	private ImageButton mFacebookBtn;
	
	public MerchantFragment() {
		super(R.layout.merchant_layout);
	}
	
	@Override
	protected void initializeView() {
		
		// A failure to recolour the root view is only logged, so the rest of the view setup still
		// runs.
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		}catch (Exception e) {
			Utils.printException(e, LOG);
		}
		mBigImageView = (ImageView) getView().findViewById(R.id.merchanImageView);
		mThumbImageView = (ImageView) getView().findViewById(R.id.merchantThumbImageView);
		mOutletContainer = (ViewGroup) getView().findViewById(R.id.odOutletsLayout);
		rlMerchantDetails = (RelativeLayout) getView().findViewById(R.id.rlMerchantDetailLayout);
		
		mShareBtn = ((ImageButton) getView().findViewById(R.id.shareButton));
		mShareBtn.setOnClickListener(this);
		mFacebookBtn = ((ImageButton) getView().findViewById(R.id.facebookButton));
		mFacebookBtn.setOnClickListener(this);
		mFollowBtn = ((ImageButton) getView().findViewById(R.id.followButton));
		mFollowBtn.setOnClickListener(this);

		Point size = Utils.getScreenSize(getActivity());
		float ratio = Constants.Defaults.MERCHANT_DETAIL_IMAGE_RATION.getFloatValue(getActivity());
		// A zero setting falls back to 0.625, so a 720 px wide screen gives a 450 px tall image.
		if(ratio == 0.0f) ratio = 0.625f;
		int height = (int) (size.x * ratio);
		// The image fills the screen width and its height is width times ratio, truncated to whole
		// pixels.
		mBigImageView.setLayoutParams(new RelativeLayout.LayoutParams(size.x , height ));
		
		// Opens the store finder. When the merchant has at least one outlet, the first one is
		// passed as OUTLET_ID; lookup errors are swallowed, so the store finder still opens
		// without a preselected outlet.
		setRightButtonListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 System.out.println("on click");
				 Bundle b = new Bundle();
				 try{
					 ArrayList<SOutlet> mOutletList = getClientDataManager().getOutletsBy(getActivity(), null, mMerchant.getId());
					 if(mOutletList != null && mOutletList.size() > 0){ 
						 SOutlet outlet = mOutletList.get(0);
						 b.putInt("OUTLET_ID", outlet.getId());
					 }
				 }catch(Exception e){}
				 MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreFinderFragment.class, b);
			}
		});
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		Integer merchantId = null;
		if(getArguments() != null){
			// Bundle.getInt yields 0 for a missing key, so merchantId is 0, not null, whenever
			// arguments exist.
			merchantId = getArguments().getInt("MERCHANT_ID");
			mCampaignId = getArguments().getInt("CAMPAIGN_ID", 0);
		}
		mMerchant = getClientDataManager().getMerchantById(getActivity(), merchantId);

	}

	@Override
	protected void loadView() {
		// A merchant that could not be found closes the whole activity instead of showing an empty
		// screen.
		if (mMerchant != null) { 
			updateWithMerchant(mMerchant);
		} else {
			getActivity().finish();
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	@Override
	protected boolean updateContentInBackground() {
		boolean isUpdated = false;
		try{
			// Any exception during the synchronous refresh is reported as no update (false).
			isUpdated = getClientDataManager().updateMerchantsSynchronusly(getActivity()); 
		} catch (Exception e) {
		}
		return isUpdated;
	}

	@Override
	protected void refreshView() {
	}
	
	/**
	 * Returns an empty array for null or empty input. Returns null when the stored coordinates are
	 * unusable (either one null, 0.0 or -1.0). Otherwise it maps outlet id to the distance of that
	 * outlet's location. Outlets with no location id, or whose location has no distance, get no
	 * entry. Example: outlet 12 at location 3, which lies 2.5 away, gives the entry 12 -> 2.5.
	 */
	SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
		if (outlets == null || outlets.size() == 0) {
			return new SparseArray<Float>();
		}
		Double lat = getClientDataManager().getLatitude();
		Double lng = getClientDataManager().getLongitude();
		SparseArray<Float> locationsDistances = null;

		if (lat != null && lng != null && lat != 0.0 && lng != 0.0 && lat != -1.0 && lng != -1.0) {

			locationsDistances = new SparseArray<Float>();

			// Distances are computed for every known location, not only the ones the outlets use,
			// and are then looked up per outlet below.
			ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());

			for (SLocation l : locations) {
				try {
					Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(),
							l.getCoordinates().getLongitude());
					// Null or negative distances are dropped, and a location whose distance throws
					// is logged and skipped, so the loop always finishes.
					if (dist != null && dist >= 0) {
						locationsDistances.put(l.getId(), dist);
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}

		SparseArray<Float> outletsDistance = null;
		if (locationsDistances != null && outlets != null) {
		    outletsDistance = new SparseArray<Float>();
			for (SOutlet o : outlets) {
				Integer locId = o.getLocationId();
				if (locId != null) {
					Float distance = locationsDistances.get(locId);
					if (distance != null) {
						// A distance of exactly 0 is stored as -1.0, so an outlet at the user's
						// own location sorts ahead of every positive distance.
						if (distance == 0) distance = -1.0f;
						outletsDistance.put(o.getId(), distance);
					}
				}
			}
		}
		return outletsDistance;
	}
 
	/**
	 * Fills every part of the screen from m and the outlet data. It clears the detail and outlet
	 * containers first, so calling it again does not duplicate views.
	 */
	private void updateWithMerchant(SMerchant m) { 
		
		if(m == null) return;
		
		if (m.getName() != null && getSherlockActivity() != null && getSherlockActivity().getSupportActionBar() != null) {
			setTitle(m.getName());
		}
		// Only the first lifestyle image is shown. A failed load hides the big image view, so no
		// blank space is left.
		if(m.getLifestyleImages() != null && m.getLifestyleImages().length != 0){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.delayBeforeLoading(10)
			.showImageOnFail(null)
			.showImageForEmptyUri(null)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.handler(new Handler())
			.build();
			getImageLoaderWithConfig().displayImage(m.getLifestyleImages()[0], mBigImageView, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String arg0, View arg1) { 
					LOG.info("image loader start loading");
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) { 
					LOG.info("image loader load failed");
					
					if(mBigImageView != null){
						mBigImageView.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) { 
					LOG.info("image loader Load success");
					if(mBigImageView != null){
						mBigImageView.setVisibility(View.VISIBLE);
						mBigImageView.setImageBitmap(arg2);
					}
				}
				
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					LOG.info("image loader load cancelled");
				}
			}); 
		}else {
			mBigImageView.setVisibility(View.GONE);
		}
		
		// Only the first image is used as the thumbnail. A failed load leaves the view as it is,
		// while a missing image hides it.
		if(m.getImages() != null && m.getImages().length > 0) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(false)
			.delayBeforeLoading(10)
			.showImageOnFail(null)
			.showImageForEmptyUri(null)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.handler(new Handler())
			.build();
			getImageLoaderWithConfig().displayImage(m.getImages()[0], mThumbImageView, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String arg0, View arg1) { 
					LOG.info("image loader start loading");
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) { 
					LOG.info("image loader load failed");
				}
				
				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) { 
					LOG.info("image loader Load success");
					if(mThumbImageView != null){
						LOG.debug("get retailer image success");
						// A white background goes behind the loaded bitmap.
						mThumbImageView.setBackgroundColor(Color.parseColor("#ffffff"));
						mThumbImageView.setImageBitmap(arg2);
					}
				}
				
				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
					LOG.info("image loader load cancelled");
				}
			});	

		} else {
			mThumbImageView.setVisibility(View.GONE);
		}
		rlMerchantDetails.removeAllViews();
		
		// Takes the title from mMerchant and the description from m. loadView passes mMerchant as
		// m, so both come from the same merchant.
		MimelorViewFactory.DetailView detailView = new MimelorViewFactory.DetailView(getActivity(),mMerchant.getName() ,m.getDescription(), 7);
		
		detailView.showTitle();
		detailView.setTitlePadding(0, 0, 0, Utils.convertDpToPixel(5, getActivity()));
		rlMerchantDetails.addView(detailView);
 
		ArrayList<SOutlet> outlets = null;

		// Campaign outlets take precedence whenever a nonzero campaign id was supplied.
		if (mCampaignId != null && mCampaignId != 0) {
			outlets = getClientDataManager().getOutletsBy(getActivity(), mCampaignId);
		} else {
			outlets = getClientDataManager().getOutletsBy(getActivity(), null, m.getId());
		}

		SparseArray<Float> distances = null;
		try {
			
			distances = computeOutletsDistance(outlets);
			// A final copy, so the anonymous comparator below can read the map.
			final SparseArray<Float> sortDistances = distances;

			// When distances is null (no usable coordinates), the outlets keep their stored order.
			if (distances != null) {
				Collections.sort(outlets, new Comparator<SOutlet>() {

					@Override
					public int compare(SOutlet lhs, SOutlet rhs) {
						// Outlets with no entry sort after those with a distance and are equal
						// to each other.
						int result = 1;
						try {
							Float lhsDist = sortDistances.get(lhs.getId());
							Float rhsDist = sortDistances.get(rhs.getId());
							if (lhsDist == null) return (rhsDist == null) ? 0 : 1;
							if (rhsDist == null) return -1;
							// Example: distances 2.5 and -1.0 order the -1.0 outlet first. If a
							// lookup throws, result stays 1 and the left outlet sorts after the
							// right one.
							result = lhsDist.compareTo(rhsDist);
						} catch (Exception ex) {
						}
						return result;
					}
				});
			}		

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		
		// Each outlet is rendered with its distance, or with null when it has none or no distances
		// were computed.
		mOutletContainer.removeAllViews();

		for (SOutlet o : outlets) {
			Float dist = null;
			if(distances != null)
				dist = distances.get(o.getId());
			LOG.debug("merchant outlet name: " + o.getName());
			MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(getActivity(), o, dist);
			mOutletContainer.addView(oView);
		}
	}
	
	/**
	 * Does nothing when the user is already signed in. Otherwise it flags the sign-in screen to
	 * close afterwards and to return a result under requestCode, creating the bundle when b is
	 * null.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) { 
				b = new Bundle();
			}
			
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode); 
		}
	}
	
	@Override
	public void onClick(View v) {
		 
		if ( v == mShareBtn) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			} else {
				showShareOptions();
			}
		} else if ( v == mFacebookBtn) {
			// The Facebook flow continues only when the connectivity check returns true; the
			// sign-in check happens after it.
			if(Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				} else {
					shareByFacebook();
				}
			}
		} else if ( v == mFollowBtn) {
			follow();
		}
	}
	
	/**
	 * Does nothing without a merchant. When the user is signed out, it opens sign-in without
	 * asking for a result, so the follow is not retried automatically afterwards.
	 */
	protected void follow() {
		if (mMerchant != null) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, null);
			} else{

				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE", "FOLLOW_MERCHANT");
				b.putInt("FOLLOW_ID", mMerchant.getId());

				MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
			}
		}
	}
	
	/**
	 * Returns an empty string when no merchant is loaded. Otherwise it fills the share template
	 * for key with the merchant id and the currently selected location id.
	 */
	private String formatedContent(Constants.Defaults key) {
		return (mMerchant == null) ? "": Utils.getFormatedShareMessage(getActivity(), null, 
					mMerchant.getId(), LocationSelectFragment.getCurrentLocationId(getActivity()), null, null, key.getValue(getActivity()));
	}
	 

	@Override
	protected void shareByEmail() {
		 
		if (mMerchant != null) {
			
			shareByEmail(new String[] {},
						formatedContent(Constants.Defaults.MERCH_EMAIL_SHARE_TITLE),
						formatedContent(Constants.Defaults.MERCH_EMAIL_SHARE_MSG)); 
		}
	}
	
	@Override
	protected void onEmailShareCallback(boolean success) {
		// The tracking call runs only for a successful share, and the base callback runs in either
		// case.
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, 
					SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onEmailShareCallback(success);
	}

	
	@Override
	protected void shareBySMS() { 
		shareBySMS(formatedContent(Constants.Defaults.MERCH_SMS_SHARE_MSG));
	}
	
	@Override
	protected void onSMSShareCallback(boolean success) {
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, 
					SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onSMSShareCallback(success);
	}

	@Override
	protected void shareByTwitter() { 
		 shareByTwitter(formatedContent(Constants.Defaults.MERCH_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean success) {
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, 
					SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onTwitterShareCallback(success);
	}
	
	/**
	 * Sharing to Facebook starts with a connect; the post itself is made in
	 * onFacebookConnectCallback.
	 */
	protected void shareByFacebook() {
		connectFacebook();
	}
	
	@Override
	protected void shareByWhatsApp() {
		shareByWhatsApp(formatedContent(Constants.Defaults.MERCH_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, 
					SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onWhatsAppShareCallback(success);
	}

	@Override
	protected void onFacebookConnectCallback(boolean success) {
		// Once connected, the post is built from five templates: name, caption, description, link
		// and image.
		if(success){ 
			shareByFacebook(formatedContent(Constants.Defaults.MERCH_FB_SHARE_NAME), 
							formatedContent(Constants.Defaults.MERCH_FB_SHARE_CAPTION), 
							formatedContent(Constants.Defaults.MERCH_FB_SHARE_DESC), 
							formatedContent(Constants.Defaults.MERCH_FB_SHARE_LINK), 
							formatedContent(Constants.Defaults.MERCH_FB_SHARE_IMAGE));
		}
		super.onFacebookConnectCallback(success);
	}

	@Override
	protected void onFacebookShareCallback(boolean success) {
		if(success){
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, 
					SClientManager.TrackObjectType.MERCHANT, mMerchant.getId());
		}
		super.onFacebookShareCallback(success);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each branch replays its button only when the result is OK and the user is now signed in.
		// The follow branch calls onClick directly, which leads to follow().
		if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				onClick(mFollowBtn);
			}
		} else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mFacebookBtn.performClick();
			}
		} else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mShareBtn.performClick();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try{
		// A tracking failure is logged so that it cannot interrupt the fragment's start.
		TrackingUtils.trackViewName(getActivity(), "Merchant Details");
		}catch(Exception e){
			Utils.printException(e, LOG);
		}
	}
	

}
