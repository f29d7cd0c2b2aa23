/*
 * Shows details of the currently selected location: its first image, a description block, an
 * address row with the distance from the user, extra info rows, and buttons for share, Facebook,
 * follow and map. loadContentInBackground stores the current location from LocationSelectFragment
 * in mLocation. loadView then either fills the views through updateWithLocation or hides the
 * content. When the user is signed out, the share and Facebook buttons open a sign-in fragment for
 * a result, and onActivityResult replays the original click if the user comes back signed in. Each
 * successful share callback sends a tracking action with the location id.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.eys.asynctasks.TrackingTask;
import com.mimelor.model.SLocation;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationFragment extends MimelorFragment implements View.OnClickListener {
	/**
	 * Request codes passed to the sign-in screen; onActivityResult matches them to decide which
	 * button to replay.
	 */
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
    static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
    static final int SHARE_BTN_REQUEST_CODE = 4200;
	public static final String CONCIERGE_MAP_ID = "con";
    
    private Logger LOG = LoggerFactory.getLogger(getClass());
    
    private ImageView mBigImageView;
    private RelativeLayout odMallDetails;
    private ViewGroup mOutletContainer;
    private Button btnViewOnMap;
    private ImageButton mShareBtn;
    private ImageButton mFacebookBtn;
    private ImageButton mFollowBtn;
    
    /**
     * Caches images in memory and on disk, and shows the default drawable while loading and after
     * a failure.
     */
    private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
    		.showImageOnLoading(R.drawable.n_image_default)
    		.showImageOnFail(R.drawable.n_image_default).build();
    private SLocation mLocation;

    
    /**
     * Rebuilds each detail section by clearing its container before adding, so calling this again
     * does not duplicate rows. In the info container, the address row comes first, then one row
     * for each additional-info map. A null location leaves the views unchanged.
     */
    private void updateWithLocation(SLocation location) {
    	if (location != null) 
    	{
			if(location.getName() != null) {
				// The title is set only when an action bar exists to show it.
				if((getSherlockActivity() != null && getSherlockActivity().getSupportActionBar() != null))
					setTitle(location.getName());
			}
			
			// Only the first image of the location is shown.
			if (location.getImages() != null && location.getImages().length > 0) {
				getImageLoaderWithConfig().displayImage(location.getImages()[0], mBigImageView, imgDisplayOptions);
			}
			if(location.getDescription() != null) {
				odMallDetails.removeAllViews();
				MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(getActivity(), "DETAILS", location.getDescription(),
						7);
				odMallDetails.addView(dView);
			} else {
				// The description panel is emptied even when there is no description, so stale
				// content from a previous location does not remain.
				odMallDetails.removeAllViews();
			}
			ArrayList<HashMap<String, String>> array = location.getAdditionalInfo();
			mOutletContainer.removeAllViews();
			// Stays null when any step of the distance computation throws; the address is then
			// shown without a distance.
			Float distanceInMeters = null;
			try {
				Double lat = getClientDataManager().getLatitude();
				Double lng = getClientDataManager().getLongitude();
				distanceInMeters = Utils.distance(lat, lng, location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude());
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
			try {

				String address = Utils.getAddressAsString(getActivity(), getClientDataManager(), location.getAddress());
				if (distanceInMeters != null) {
					CharSequence formatedDist = Utils.formatedDistanceInKm(distanceInMeters);
					if (formatedDist != null) {
						// For example, address "Main St" with formatted distance D becomes "Main
						// St (D)".
						address += " (" + formatedDist + ")";
					}
				}

				String sAddress = String
						.format("<a href=\"http://maps.google.com/maps?daddr=%s,%s&amp;ll=\" >%s</a>", location
								.getCoordinates().getLatitude(), location.getCoordinates().getLongitude(), address);
				MimelorViewFactory.InfoView infoView = new MimelorViewFactory.InfoView(getActivity(), "Address", address, false, null);
				mOutletContainer.addView(infoView);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
			// A null list adds no extra rows beyond the address.
			if (array != null) {
				LOG.debug("info lenght: " + array.size());
				for (HashMap<String, String> map : array) {
					AddInfoView(map);
				}
			}
		}
	}
    
    /**
     * Does nothing when the user is already signed in. Otherwise it adds two flags to the given
     * bundle, creating one if it is null, and opens sign-in for a result under requestCode, which
     * lets onActivityResult replay the right button.
     */
    private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {
    	LOG.debug("request Login for result");
        if (!getClientDataManager().isSignedIn(getActivity())) {
            if (b == null) {
                b = new Bundle();
            }
            b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
            b.putBoolean("REQUEST_RESULT", true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
        }
    }
    
	/**
	 * Turns one map with "title" and "description" keys into a row and skips it when both are
	 * missing. A title containing "email" in any case wraps the description in a mailto link, a
	 * title containing "website" wraps it in a plain link, and both of these pass true. For
	 * example, description x under "Email" becomes <a href="mailto:x">x</a>. Other rows pass the
	 * text unchanged with false.
	 */
	private void AddInfoView(HashMap<String, String> map) {
		LOG.info("add info view");
		String title = map.get("title");
		String desc = map.get("description");
		if(title != null || desc != null) 
		{
			MimelorViewFactory.InfoView infoView;
			// The email check runs first, so a title containing both words is treated as email.
			if (title != null && title.toLowerCase().contains("email")) {
				String s = String.format("<a href=\"mailto:%s\">%s</a>", desc, desc);
				infoView = new MimelorViewFactory.InfoView(getActivity(), title, s, true, null);
			} else if (title != null && title.toLowerCase().contains("website")) {
				String s = String.format("<a href=\"%s\">%s</a>", desc, desc);
				infoView = new MimelorViewFactory.InfoView(getActivity(), title, s, true, null);
			} 
			else {
				infoView = new MimelorViewFactory.InfoView(getActivity(), title, desc, false, null);
			}
			mOutletContainer.addView(infoView);
		}
	}
	
	/**
	 * Does nothing without a loaded location. A signed-out user gets a plain launch of the sign-in
	 * screen. A signed-in user gets the follow screen with the follow type and this location's id.
	 */
	protected void follow() {
		LOG.info("follow");
		if (mLocation != null) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, null);
			} else {
				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE", "LOCATION_MERCHANT");
				b.putInt("FOLLOW_ID", mLocation.getId());

				MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
			}
		}
	}

	/**
	 * Fills the template stored under key with the location id; returns an empty string when no
	 * location is loaded.
	 */
	private String formatedContent(Constants.Defaults key) {
		LOG.info("formated content");
		return mLocation == null ? "" :
				Utils.getFormatedShareMessage(getActivity(), null, null, mLocation.getId(), null, null, key.getValue(getActivity()));
	}

	/**
	 * A location change only refreshes the title here.
	 */
	@Override
	protected void onChangeLocation() {
		setTitle(LocationSelectFragment.getCurrentLocationTitle(getActivity()));
	}

	@Override
	protected void initializeView() {
		try {
            (getView().getRootView()).setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
		try {
			mBigImageView = (ImageView) getView().findViewById(R.id.merchanImageView);
			odMallDetails = (RelativeLayout) getView().findViewById(R.id.rlLocationDetailLayout);
			mOutletContainer = (ViewGroup) getView().findViewById(R.id.odOutletsLayout);
			btnViewOnMap = (Button) getView().findViewById(R.id.btnConciergeViewOnMap);
			btnViewOnMap.setOnClickListener(this);
			mShareBtn = (ImageButton)getView().findViewById(R.id.shareButton);
			mShareBtn.setOnClickListener(this);
			
			mFacebookBtn = (ImageButton)getView().findViewById(R.id.facebookButton);
			mFacebookBtn.setOnClickListener(this);
			mFollowBtn = (ImageButton) getView().findViewById(R.id.followButton);
			mFollowBtn.setOnClickListener(this);
			
			final Point screenSize = Utils.getScreenSize(getActivity());
	    	
			// The image spans the screen width, with height set by the configured ratio, and a
			// ratio of 0 falls back to 5/8; for example, a width of 1080 px gives a height of 675
			// px.
			float ratio = Constants.Defaults.LOCATION_DETAIL_IMAGE_RATION.getFloatValue(getActivity());
			if(ratio == 0) ratio = (5.0f/8.0f);
	    	int lw = (int) (screenSize.x);
	    	int lh = (int) (lw * ratio);
	    	mBigImageView.setLayoutParams(new RelativeLayout.LayoutParams(screenSize.x, lh));
	    	
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	 public LocationFragment() {
		 super(R.layout.location_layout);
	 }
	 
	 @Override
	 protected boolean shouldLoadDatabaseIfRequired() {
		    return false;
	 }
	
	 @Override
	 protected void loadContentInBackground() {
		mLocation = LocationSelectFragment.getCurrentLocation(getActivity());
	 }

	
	@Override
	protected void loadView() {
		if(mLocation != null) {
			updateWithLocation(mLocation);
		} else {
			setViewVisible(false);
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}
	@Override
	protected boolean updateContentInBackground() {
		// The list refresh runs synchronously on the caller's thread, and its result is returned
		// unchanged.
		return getClientDataManager().updateLocationsSynchronusly(getActivity());
	}
	
	@Override
	protected void refreshView() {
		
	}
	
	@Override
	protected void shareByEmail() {
		LOG.info("share by email");
		// Uses an empty recipient array; the subject and body both come from templates filled with
		// the location id.
		if (mLocation != null) shareByEmail(new String[] {},
				formatedContent(Constants.Defaults.LOCA_EMAIL_SHARE_TITLE),
				formatedContent(Constants.Defaults.LOCA_EMAIL_SHARE_MSG));
	}
	
	@Override
	protected void onEmailShareCallback(boolean success) {
		LOG.info("on email share callback");
		// Like the other success callbacks, this reads mLocation.getId(), so it relies on a loaded
		// location.
		if (success) TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
        super.onEmailShareCallback(success);
    }
	
	@Override
	protected void shareBySMS() {
		LOG.info("share by SMS");
		shareBySMS(formatedContent(Constants.Defaults.LOCA_SMS_SHARE_MSG));
	}
	
	@Override
	protected void onSMSShareCallback(boolean success) {
		LOG.info("on SMS share callback");
	    if (success) TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
	    super.onSMSShareCallback(success);
	}
	
	@Override
	protected void shareByTwitter() {
		LOG.info("on share by twitter");
		shareByTwitter(formatedContent(Constants.Defaults.LOCA_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean success) {
		LOG.info("on twitter share callback");
	    if (success) TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
	    super.onTwitterShareCallback(success);
	}

    /**
     * Connects first; the actual post is sent from onFacebookConnectCallback once the connection
     * succeeds.
     */
    protected void shareByFacebook() {
        connectFacebook();
    }

	@Override
	protected void shareByWhatsApp() {
		LOG.info("share by Whatsapp");
		shareByWhatsApp(formatedContent(Constants.Defaults.LOCA_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		LOG.info("on Whatsapp share callback");
	    if (success) TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, SClientManager.TrackObjectType.LOCATION, mLocation.getId());
	    super.onWhatsAppShareCallback(success);
	}

    @Override
    public void onStart() {
        super.onStart();
        try {
            TrackingUtils.trackViewName(getActivity(), "Mall Detail");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected void onFacebookConnectCallback(boolean success) {
    	LOG.info("on facebook connect callback");
        if (success) {
            // Five templates supply the post's name, caption, description, link and image, each
            // filled with the location id.
            shareByFacebook(formatedContent(Constants.Defaults.LOCA_FB_SHARE_NAME),
            		        formatedContent(Constants.Defaults.LOCA_FB_SHARE_CAPTION),
            		        formatedContent(Constants.Defaults.LOCA_FB_SHARE_DESC),
            		        formatedContent(Constants.Defaults.LOCA_FB_SHARE_LINK),
            		        formatedContent(Constants.Defaults.LOCA_FB_SHARE_IMAGE));            
        }
        super.onFacebookConnectCallback(success);
    }
    
    @Override
    protected void onFacebookShareCallback(boolean success) {
    	LOG.info("on Facebook share callback");
        if (success) {
            TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB,
                SClientManager.TrackObjectType.LOCATION, mLocation.getId());
        }
        super.onFacebookShareCallback(success);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch replays its button only when sign-in returned RESULT_OK and the user is now
        // signed in; the follow branch calls onClick directly, while the others use performClick.
        if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
                onClick(mFollowBtn);
            }
        }
        else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
                mFacebookBtn.performClick();
            }
        }
        else if (requestCode == SHARE_BTN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK
                    && getClientDataManager().isSignedIn(getActivity())) {
            	mShareBtn.performClick();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A single listener serves all four buttons, which are told apart by identity.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v == mShareBtn) {
            if (!getClientDataManager().isSignedIn(getActivity())) {
                requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
            } else {
                showShareOptions();
            }
        }
        else if(v == mFacebookBtn) {
            // The Facebook path continues only when this connectivity check returns true, before
            // any sign-in check.
            if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
                if(!getClientDataManager().isSignedIn(getActivity())) {
                	requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
                } else {
                    shareByFacebook();
                }
            }
        }
        else if(v == mFollowBtn) {
			follow();
		}
		else if (v == btnViewOnMap) 
		{
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), ViewOnMapFragment.class, null);
		}
	}

}
