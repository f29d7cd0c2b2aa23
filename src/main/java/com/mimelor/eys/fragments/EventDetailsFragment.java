/*
 * Shows the details of one event, chosen by the EVENT_ID argument, and lets the user add it to the
 * device calendar, share it, or follow it. loadContentInBackground fills mEvent, mOrganiser and
 * mVenue, and loadView, the name and address helpers, the share texts and the calendar insert all
 * read those fields afterwards, so loadView depends on that load having run first. Buttons that
 * need sign-in start the sign-in screen for a result under their own request code, and
 * onActivityResult repeats the button action once sign-in succeeds. Adding to the calendar writes
 * an event and a reminder through the calendar content provider, then stores a per-event flag in
 * SharedPreferences so the same event is not inserted twice.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.eys.adapter.ImagesFragmentAdapter;
import com.mimelor.eys.asynctasks.TrackingTask;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SVenue;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One onClick handles the calendar, share, Facebook and follow buttons. It tells them apart by
 * comparing the clicked view with the stored button fields, so those fields must point at the same
 * view objects that received this listener.
 */
public class EventDetailsFragment extends MimelorFragment implements View.OnClickListener {

	private Logger LOG = LoggerFactory.getLogger(this.getClass());

	public static final float EVENT_IMAGE_SCALE = 0.453125f;

	/**
	 * Request codes passed to the sign-in screen. onActivityResult matches them to decide which
	 * button to press again, so the three values must stay distinct.
	 */
	private static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	private static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	private static final int SHARE_BTN_REQUEST_CODE = 4200;


	private FrameLayout mEventImageLayout;
	private ImageView imgMagnifyingIcon;

	private ViewPager mEventImagePager;
	private ImagesFragmentAdapter mImagesFragmentAdapter;

	private CirclePageIndicator mEventImageIndicator;

	protected ViewGroup mMainView;

	protected Button mAddToCalBtn;
	protected ViewGroup mDetaisContainer;

	protected TextView mTitleTextView;
	protected TextView mStartDateTextView;
	protected TextView mEndDateTextView;

	protected TextView mEventRepeatTextView;

	protected ViewGroup mOutletsContainer;

	protected ViewGroup mOrganiserContainer;
	protected TextView mOrganiserTextView;
	
	protected ViewGroup mVenueContainer;
	protected TextView mVenueTextView;
	protected TextView mVenueAddressTextView;

	protected ImageButton mShareBtn;
	protected ImageButton mFacebookBtn;
	protected ImageButton mFollowBtn;

	/**
	 * Set in loadContentInBackground. mOrganiser and mVenue hold whichever concrete type the
	 * event's organiser or venue type selected, and the getters cast them back using that same
	 * type.
	 */
	private SEvent mEvent;
	private SObject mOrganiser;
	private SObject mVenue;

	public EventDetailsFragment() {
		super(R.layout.event_detail);
	}

	@Override
	protected void initializeView() {
		LOG.debug("initializeView");
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
			setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
		}
		catch (Exception e) {
			Utils.printException(e, LOG);
		}
		// loadEvent and onClick dereference these fields, so these lookups must finish before
		// loadView runs.
		mMainView = (ViewGroup)getView().findViewById(R.id.odScrollView);

		mTitleTextView = (TextView)getView().findViewById(R.id.tvEventTitle);
		mAddToCalBtn = (Button)getView().findViewById(R.id.addToCalanderBtn);
		mEventRepeatTextView = (TextView)getView().findViewById(R.id.eventRepeatTextView);

		mStartDateTextView = (TextView)getView().findViewById(R.id.start_event_date_textview);
		mEndDateTextView = (TextView)getView().findViewById(R.id.end_event_date_textview);		

		mEventImagePager = (ViewPager)getView().findViewById(R.id.pagEventImage);		
		mEventImageIndicator = (CirclePageIndicator)getView().findViewById(R.id.indEventImage); 
		mEventImageLayout = (FrameLayout)getView().findViewById(R.id.flEventImageLayout);

		mDetaisContainer = (ViewGroup)getView().findViewById(R.id.rlEventDetailLayout);
		mOutletsContainer = (ViewGroup)getView().findViewById(R.id.odOutletsLayout);

		mOrganiserTextView = (TextView)getView().findViewById(R.id.eventOrganiserTextView);
		mOrganiserContainer = (ViewGroup)getView().findViewById(R.id.eventOrganiserLayout);

		imgMagnifyingIcon = (ImageView)getView().findViewById(R.id.imgEventDetailsMagnifying);

		mVenueContainer = (ViewGroup)getView().findViewById(R.id.eventVenueLayout);
		mVenueTextView = (TextView)getView().findViewById(R.id.eventVenueTextView);
		mVenueAddressTextView = (TextView)getView().findViewById(R.id.eventVenueAddressTextView);

		// Opens the map for the venue, passing LOCATION_ID or OUTLET_ID according to the venue
		// type. A VENUE type adds no key, so the map screen then receives an empty bundle.
		mVenueAddressTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Bundle b = new Bundle(1);
				SEvent.Venue venue = mEvent.getVenue();
				if (venue.getType() == SEvent.VenueType.LOCATION) {
					b.putInt("LOCATION_ID", venue.getId());
				}
				else if (venue.getType() == SEvent.VenueType.OUTLET) {
					b.putInt("OUTLET_ID", venue.getId());
				}	
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), ViewOnMapFragment.class, b);
			}
		});

		mShareBtn = (ImageButton)getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);

		mFacebookBtn = (ImageButton)getView().findViewById(R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);

		mFollowBtn = (ImageButton)getView().findViewById(R.id.followButton);
		mFollowBtn.setOnClickListener(this);
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
		LOG.debug("load content inBackgroud call");
		if (getArguments() == null) {
			return;
		}
		if (!getArguments().containsKey("EVENT_ID")) {
			return;
		}
		Integer eventId = getArguments().getInt("EVENT_ID");

		mEvent = getClientDataManager().getEventCampaignById(getActivity(), eventId);
		if (mEvent == null) {
			return;
		}		
		// The organiser type chooses which lookup runs. A null or unhandled type leaves mOrganiser
		// null, and getOrganiserName then falls back to an app name.
		SEvent.OrganiserType organizerType = mEvent.getOrganiser().getType();
		if (organizerType != null) {
			if (organizerType == SEvent.OrganiserType.ORGANISER) {
				mOrganiser = getClientDataManager().getOrganiserById(getActivity(), mEvent.getOrganiser().getId());			
			}
			else if(organizerType == SEvent.OrganiserType.OUTLET) {
				mOrganiser = getClientDataManager().getOutletById(getActivity(), mEvent.getOrganiser().getId());			
			}
			else if(organizerType == SEvent.OrganiserType.MERCHANT) {
				mOrganiser = getClientDataManager().getMerchantById(getActivity(), mEvent.getOrganiser().getId());			
			}
			else if(organizerType == SEvent.OrganiserType.LOCATION) {
				mOrganiser = getClientDataManager().getLocationById(getActivity(), mEvent.getOrganiser().getId());			
			}
		}	


		// The venue uses the same dispatch, but only VENUE, OUTLET and LOCATION are looked up. Any
		// other type leaves mVenue null, and loadEvent then hides the venue block.
		SEvent.VenueType venueType = mEvent.getVenue().getType();
		if (venueType != null) {
			if (venueType == SEvent.VenueType.VENUE) {
				mVenue = getClientDataManager().getVenueById(getActivity(), mEvent.getVenue().getId());
			}
			else if(venueType == SEvent.VenueType.OUTLET) {
				mVenue = getClientDataManager().getOutletById(getActivity(), mEvent.getVenue().getId());
			}
			else if(venueType == SEvent.VenueType.LOCATION) {
				mVenue = getClientDataManager().getLocationById(getActivity(), mEvent.getVenue().getId());			
			}
		}
	}

	@Override
	protected void loadView() {
		LOG.debug("loadView call");
		if (mEvent == null) {
			getActivity().finish();
		}
		else {
			mAddToCalBtn.setOnClickListener(this);				
			loadEvent(mEvent);
		}
	}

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
	 * Opens sign-in without waiting for a result, and only when the user is not signed in. A null
	 * bundle is replaced with a new one so the close flag can be stored.
	 */
	private void requestLogin(Bundle b, boolean showCloseAfter) {
		LOG.debug("request login");
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);	
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, b);
		}
	}
	
	/**
	 * An event counts as added when the preference file holds any value under EVENT_PREF-<id>, for
	 * example EVENT_PREF-42 for event 42. The stored boolean itself is never read. A null event
	 * gives false.
	 */
	private boolean isAddedToCalander(SEvent event) {
		 LOG.debug("isAddedToCalander method call");			 
		boolean isAdded = false;
		if (event != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(PREF_NAME, 0);
			isAdded = settings.contains(PREF_NAME+"-"+event.getId());			
		}
		return isAdded;
	}
	
	/**
	 * This is both the name of the preference file and the prefix of every per-event key in it.
	 */
	static final String PREF_NAME = "EVENT_PREF";

	/**
	 * Only a positive id from pushAppointmentsToCalender counts as success. Both -1 (null event or
	 * type) and 0 (an exception) show the failure dialog and store no key, so the button can be
	 * pressed again.
	 */
	private void addToCalander() {
		LOG.debug("addTocalander method call");			
		if (pushAppointmentsToCalender(mEvent) > 0) {			
				SharedPreferences settings = getActivity().getSharedPreferences(PREF_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				// Storing the key makes isAddedToCalander return true. That stops onClick from
				// inserting the event a second time and makes loadEvent show the added label on
				// later loads.
				editor.putBoolean(PREF_NAME+"-"+mEvent.getId(), true);				
				editor.commit();					
			
			Utils.showAlertDialog(getActivity(), Constants.Defaults.ADDED_EVENT_TO_CAL_MSG.getValue(getActivity()), null);
			mAddToCalBtn.setText(getResources().getString(R.string.added_to_calendar_text));
			mAddToCalBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);	
			
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.CALENDAR_ADDED, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());		
		}
		else {
			Utils.showAlertDialog(getActivity(), getString(R.string.failed_title), null);
		}
	}


	@Override
	public void onClick(View v) {
		if (v == mAddToCalBtn) {
			if (!isAddedToCalander(mEvent)) {
				addToCalander();
			}
		}
		else if (v == mShareBtn) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			}
			else {
				showShareOptions();
			}
		}
		else if (v == mFacebookBtn) {
			if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				}
				else {					
					shareByFacebook();
				}
			}
		}
		else if (v == mFollowBtn) {
			follow();
		}
	}

	/**
	 * Sets REQUEST_RESULT so the sign-in result returns to onActivityResult under requestCode.
	 * Nothing is started if the user is already signed in.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {
		LOG.debug("requestLoginForResult method call");			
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
	 * Shows or hides the whole scroll container. This only works after initializeView has assigned
	 * mMainView.
	 */
	public void setVisiblity(int visiblity) {
		mMainView.setVisibility(visiblity);
	}
	
	/**
	 * Fills every view from the event and from the resolved organiser and venue, then records a
	 * tracking action. A null event hides the scroll view and returns before any tracking happens.
	 */
	private void loadEvent(SEvent event) {
		LOG.debug("loadEvent method call");		
		this.mEvent = event;
		if (event == null) {
			if (getView() != null) {
				getView().findViewById(R.id.odScrollView).setVisibility(View.GONE);
			}
			return;
		}


		// The image pager is set up only when the event has images, using a square whose side is
		// 160dp converted to pixels. The page indicator is shown only for two or more images,
		// while the magnifying icon is shown in both branches.
		if (event.getImages().length > 0) {
			LOG.debug("Load event image: " + event.getImages().length);	
			Utils.getScreenSize(getActivity());		
			int eventImageWidth = Utils.convertDpToPixel(160.0f, getActivity());
			int eventImageHeight = eventImageWidth;

			mImagesFragmentAdapter = new ImagesFragmentAdapter(getChildFragmentManager(), event.getImages(), true, eventImageWidth, eventImageHeight);
			mEventImagePager.setAdapter(mImagesFragmentAdapter);

			if (event.getImages().length > 1) {
				mEventImageIndicator.setVisibility(View.VISIBLE);
				mEventImageIndicator.setViewPager(mEventImagePager);			
				mEventImageIndicator.setMaxIndicatorNumber(event.getImages().length);
				imgMagnifyingIcon.setVisibility(View.VISIBLE);
			}
			else {
				imgMagnifyingIcon.setVisibility(View.VISIBLE);	
			}
		}

		mTitleTextView.setText(event.getName());		

		MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(getActivity(), "DETAILS", event.getDescription(), 7);
		mDetaisContainer.addView(dView);
		

		// getOrganiserName replaces a missing name with an app name, so this hide branch runs only
		// if that fallback value is itself null.
		String organizerName = getOrganiserName();
		if (organizerName != null) {
			mOrganiserTextView.setText(organizerName);
		}
		else {
			mOrganiserContainer.setVisibility(View.GONE);
		}

		// Both states use the same background; only the label tells the user whether the event was
		// added.
		if (isAddedToCalander(event)) {
			mAddToCalBtn.setText(getResources().getString(R.string.added_to_calendar_text));
			mAddToCalBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);
		}
		else {
			mAddToCalBtn.setText(getResources().getString(R.string.add_to_calendar_text));
			mAddToCalBtn.setBackgroundResource(R.drawable.btn_rounded_purple_bg);
		}

		// The venue section is shown only when both the name and the address were resolved. If
		// either is null, the whole container is hidden.
		String venueName = getVenueName();
		String venueLocation = getVenueAddress();
		if (venueName != null && venueLocation != null) {
			mVenueTextView.setText(venueName);
			mVenueAddressTextView.setText(venueLocation);
		}
		else {
			mVenueContainer.setVisibility(View.GONE);
		}

		String startDateStr = null;
		String endDateStr = null;		
		// Formatting sits in a try, so a missing start or end time leaves its string null and
		// hides that view instead of aborting the load. The pattern gives a two-digit day, a short
		// month name, a four-digit year and 24-hour time in the device locale.
		try {			
			Date startDate = event.getStartTime();
			Date endDate = event.getEndTime();			
			DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
			startDateStr = formatter.format(startDate);
			endDateStr = formatter.format(endDate);			
		}
		catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
		if (startDateStr != null) {
			mStartDateTextView.setVisibility(View.VISIBLE);			
			mStartDateTextView.setText(startDateStr);
		}
		else {
			// INVISIBLE keeps the view's space in the layout, so the surrounding layout does not
			// shift.
			mStartDateTextView.setVisibility(View.INVISIBLE);
		}

		SEvent.EventType eventType = event.getType();
		// Ongoing events never show an end date, even when one is set.
		Boolean isOnGoing = (eventType == SEvent.EventType.ONGOING);

		if (!isOnGoing && endDateStr != null) {
			mEndDateTextView.setVisibility(View.VISIBLE);
			mEndDateTextView.setText(endDateStr);
		}
		else {
			mEndDateTextView.setVisibility(View.INVISIBLE);
		}

		// The view is tracked as an alert when the screen was opened with the
		// INTENT_PARAM_TRACK_ACTION_TYPE_ALERT argument, and as a browse otherwise.
		if (getArguments() != null && getArguments().containsKey("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT")) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.ALERT, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		else {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.BROWSE, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());		
		}
		
		SEvent.RepeatType repeatType = event.getRepeatType();
		// Each known repeat type shows a fixed English label and an unknown type hides the view. A
		// null type leaves the view's visibility as the layout defines it.
		if (repeatType != null) {
			if (repeatType == SEvent.RepeatType.DAILY) {
				mEventRepeatTextView.setText("Daily");
				mEventRepeatTextView.setVisibility(View.VISIBLE);
			}
			else if (repeatType == SEvent.RepeatType.WEEKLY_ON_DAY) {
				mEventRepeatTextView.setText("Repeat Weekly");
				mEventRepeatTextView.setVisibility(View.VISIBLE);
			}
			else if (repeatType == SEvent.RepeatType.WEEKLY_ON_FRI_SAT) {
				mEventRepeatTextView.setText("Weekly on Friday and Saturday");
				mEventRepeatTextView.setVisibility(View.VISIBLE);
			}
			else if (repeatType == SEvent.RepeatType.MONTHLY_ON_DAY) {
				mEventRepeatTextView.setText("Repeat Monthly");
				mEventRepeatTextView.setVisibility(View.VISIBLE);
			}
			else if (repeatType == SEvent.RepeatType.YEARLY_ON_DAY) {
				mEventRepeatTextView.setText("Repeat Yearly");
				mEventRepeatTextView.setVisibility(View.VISIBLE);
			}
			else {
				mEventRepeatTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Casts mOrganiser using the type that chose its lookup. A null event gives an empty string. A
	 * null type with no organiser gives the configured app name. A failed cast or unmatched type
	 * is logged and replaced by the app_name string resource.
	 */
	private String getOrganiserName() {
		 LOG.debug("getOrganiserName method call");
		if (mEvent == null) {			
			return "";
		}			
		String organizerName = null;
		SEvent.OrganiserType organizerType = mEvent.getOrganiser().getType();
		if (organizerType == null && mOrganiser == null) {
			organizerName = Constants.Defaults.APP_NAME.getValue(getActivity());
		}
		else {
			try {
				if (organizerType == SEvent.OrganiserType.ORGANISER) {
					organizerName = ((SOrganiser)mOrganiser).getName();
				}
				else if(organizerType == SEvent.OrganiserType.OUTLET) {
					organizerName = ((SOutlet)mOrganiser).getName();
				}
				else if(organizerType == SEvent.OrganiserType.MERCHANT) {
					organizerName = ((SMerchant)mOrganiser).getName();
				}
				else if(organizerType == SEvent.OrganiserType.LOCATION) {
					organizerName = ((SLocation)mOrganiser).getName();
				}
			}
			catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
			LOG.debug("organizerName: " + organizerName);
			if (organizerName == null) {
				organizerName = getResources().getString(R.string.app_name);
			}
			LOG.debug("organizerName return: " + organizerName);
		}
		return organizerName;
	}

	/**
	 * Returns null when the event, the venue type or the venue object is missing, or when the cast
	 * fails. loadEvent treats a null result as no venue.
	 */
	private String getVenueName() {
		LOG.debug("getVenueName method call");
		String venueName = null;
		if (mEvent == null) {
			return venueName;
		}
		SEvent.VenueType venueType = mEvent.getVenue().getType();
		if (venueType != null && mVenue != null) {
			try {
				if (venueType == SEvent.VenueType.VENUE) {
					venueName = ((SVenue)mVenue).getName();
				}
				else if (venueType == SEvent.VenueType.OUTLET) {
					venueName = ((SOutlet)mVenue).getName();
				}
				else if (venueType == SEvent.VenueType.LOCATION) {
					venueName = ((SLocation)mVenue).getName();
				}
			}
			catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
		}
		return venueName;
	}

	/**
	 * Uses the same type dispatch as getVenueName but builds the text through
	 * Utils.getAddressAsString. A null result hides the venue block and leaves eventLocation out
	 * of the calendar entry.
	 */
	private String getVenueAddress() {
		 LOG.debug("getVenueAddress method call");		
		String address = null;
		if (mEvent == null) {
			return address;
		}
		SEvent.VenueType venueType = mEvent.getVenue().getType();
		if (venueType != null && mVenue != null) {
			try {
				if (venueType == SEvent.VenueType.VENUE) {
					address = Utils.getAddressAsString(getActivity(), getClientDataManager(), ((SVenue)mVenue).getAddress());
				}
				else if (venueType == SEvent.VenueType.OUTLET) {
					address = Utils.getAddressAsString(getActivity(), getClientDataManager(), ((SOutlet)mVenue).getAddress());
				}
				else if (venueType == SEvent.VenueType.LOCATION) {
					address = Utils.getAddressAsString(getActivity(), getClientDataManager(), ((SLocation)mVenue).getAddress());
				}
			}
			catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
		}
		return address;
	} 

	/**
	 * A signed-out user is sent to sign-in for a result, and onActivityResult then calls onClick
	 * with the follow button so this method runs again. When signed in, the follow screen opens
	 * with this event's id as a FOLLOW_EVENT target.
	 */
	private void follow() {
		LOG.debug("follow method call"); 		 
		if (mEvent == null) {
			return;
		}

		if (!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
		}
		else {
			Bundle b = new Bundle(2);
			b.putString("FOLLOW_TYPE", "FOLLOW_EVENT");
			b.putInt("FOLLOW_ID", mEvent.getId());
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
		}
	}

	//sharing functionality
	private String formatedContent(Constants.Defaults key) {
		// Builds the text for one share channel from the template stored under key, filled with
		// the current location id, the event id and the organiser name. With no event loaded it
		// returns an empty string.
		String content = mEvent == null ? "" : Utils.getFormatedShareMessage(getActivity(), null, null, LocationSelectFragment.getCurrentLocationId(getActivity()), mEvent.getId(), getOrganiserName(), key.getValue(getActivity()));
		return content;
	}

	/**
	 * This only connects to Facebook. The share itself is posted from onFacebookConnectCallback
	 * once the connection reports success.
	 */
	protected void shareByFacebook() {
		connectFacebook();
	}
	
	@Override
	protected void onFacebookConnectCallback(boolean isSuccess) {
		LOG.debug("onFacebookConnectCallback call - isSuccess: " + isSuccess);
		if (isSuccess) {
			try {
				shareByFacebook(formatedContent(Constants.Defaults.EVENT_FB_SHARE_NAME),  formatedContent(Constants.Defaults.EVENT_FB_SHARE_CAPTION), formatedContent(Constants.Defaults.EVENT_FB_SHARE_DESC), formatedContent(Constants.Defaults.EVENT_FB_SHARE_LINK), 
						formatedContent(Constants.Defaults.EVENT_FB_SHARE_IMAGE));
			}
			catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
		super.onFacebookConnectCallback(isSuccess);
	}

	@Override
	protected void onFacebookShareCallback(boolean isSuccess) {
		if (isSuccess) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onFacebookShareCallback(isSuccess);
	}

	@Override
	protected void shareByEmail() {
		LOG.debug("sharebyMail call");
		try {
			if (mEvent != null) {
				shareByEmail(null, formatedContent(Constants.Defaults.EVENT_EMAIL_SHARE_TITLE), formatedContent(Constants.Defaults.EVENT_EMAIL_SHARE_MSG));
			}
		}
		catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	@Override
	protected void onEmailShareCallback(boolean isSuccess) {
		LOG.debug("OnEmailShareCallback call - isSuccess: " + isSuccess);
		if (isSuccess) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onEmailShareCallback(isSuccess);
	}

	@Override
	protected void shareBySMS() {
		shareBySMS(formatedContent(Constants.Defaults.EVENT_SMS_SHARE_MSG));
	}

	@Override
	protected void onWhatsAppShareCallback(boolean isSuccess) {
		LOG.debug("onWhatsAppShareCallback call - isSuccess: " + isSuccess);
		if (isSuccess) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onWhatsAppShareCallback(isSuccess);
	}

	@Override
	protected void shareByWhatsApp() {
		LOG.debug("shareByWhatsApp call");
		shareByWhatsApp(formatedContent(Constants.Defaults.EVENT_WHTATSPP_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean isSuccess) {
		LOG.debug("onSMSShareCallback call");
		if (isSuccess) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onSMSShareCallback(isSuccess);
	}

	@Override
	protected void shareByTwitter() {
		LOG.debug("shareByTwitter call");
		shareByTwitter(formatedContent(Constants.Defaults.EVENT_TWITTER_SHARE_MSG));
	}

	@Override
	protected void onTwitterShareCallback(boolean isSuccess) {
		LOG.debug("onTwitterShareCallback call");
		if (isSuccess) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, SClientManager.TrackObjectType.EVENT_CAMPAIGN, mEvent.getId());
		}
		super.onTwitterShareCallback(isSuccess);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.debug("onActivityResult - requetCode: " + requestCode + ", resultCode: " + resultCode);		
		if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				onClick(mFollowBtn);
			}
		}
		else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mFacebookBtn.performClick();
			}
		}
		else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && getClientDataManager().isSignedIn(getActivity())) {
				mShareBtn.performClick();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Maps 1 to MO through 7 to SU, the day codes used by BYDAY. For example "5" gives FR. Any
	 * other number, or text that fails to parse, gives an empty string.
	 */
	String getWeekDayStr(String daynostr) {
		String WeekStr = "";
		 try {
			int dayno = Integer.parseInt(daynostr);
			if (dayno == 1) {
				WeekStr = "MO";
			} else if (dayno == 2) {
				WeekStr = "TU";
			} else if (dayno == 3) {
				WeekStr = "WE";
			} else if (dayno == 4) {
				WeekStr = "TH";
			} else if (dayno == 5) {
				WeekStr = "FR";
			} else if (dayno == 6) {
				WeekStr = "SA";
			} else if (dayno == 7) {
				WeekStr = "SU";
			} 
		} catch (Exception ex) {
		}
		 return WeekStr;
	}


	/**
	 * Inserts one event and its reminder into the calendar provider. Returns -1 for a null event
	 * or event type, the new event id on success, and 0 when any step throws; addToCalander treats
	 * both -1 and 0 as failure.
	 */
	public long pushAppointmentsToCalender(SEvent eventObj) {
		 
		try {
			if (eventObj == null) {
				return -1;
			}
			SEvent.EventType eventType = eventObj.getType();
			if (eventType == null) {
				return -1;
			}
			String eventUriString = "content://com.android.calendar/events";
			ContentValues eventValues = new ContentValues();

			eventValues.put("calendar_id", 1); // id, We need to choose from
												// our mobile for primary its 1

			String location = getVenueAddress();

			if (location != null)
				eventValues.put("eventLocation", location);
			if (eventObj.getName() != null)
				eventValues.put("title", eventObj.getName());
			if (eventObj.getDescription() != null)
				eventValues.put("description", eventObj.getDescription());

			Date eventstart = null;
			Date campaignEnd = null;
			Date eventend = null;
			// Used only for the UNTIL date of a repeat rule, so the rule ends on a whole day.
			SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			try {
				eventstart = eventObj.getStartTime();
				campaignEnd = eventObj.getCampaignEndTime();
				eventend = eventObj.getEndTime();
			}

			catch (Exception ex) {
				Utils.printException(ex, LOG);
			}
			// A missing start leaves dtstart at 0. The event end is used only when both the
			// campaign end and the event end exist; otherwise a non-repeating event gets dtend 0.
			long startDate = 0;
			if (eventstart != null) {
				startDate = eventstart.getTime();
			}
			long endDate = 0;
			if (campaignEnd != null && eventend != null) {
				endDate = eventend.getTime();
			}
			eventValues.put("dtstart", startDate);
			Boolean isOnGoing = (eventType == SEvent.EventType.ONGOING);
			Date untilDate = null;
			// Ongoing events repeat until two years from now, not until the campaign end.
			if (isOnGoing) {
				untilDate = new Date();
				// The long literal keeps the arithmetic out of int range: 2 × 365 × 24 × 60 × 60 ×
				// 1000 = 63,072,000,000 ms, far above the int maximum of about 2.1 billion.
				untilDate = new Date (untilDate.getTime() + 2L * 365 * 24 * 60 * 60 * 1000);
			} else if (campaignEnd != null) {
				// Adding one day (86,400,000 ms) moves the UNTIL date to the day after the
				// campaign end. With no campaign end and no ongoing type, untilDate stays null.
				untilDate = new Date (campaignEnd.getTime() + 24L * 60L * 60L *1000L) ;
			}
			// Repeating events carry an rrule and a duration in place of dtend. The duration is
			// whole seconds from start to end written as P<n>S, so a start and end two hours apart
			// give P7200S.
			SEvent.RepeatType repeatType = eventObj.getRepeatType();
			if (repeatType == SEvent.RepeatType.DAILY) {
				String dtUntill = yyyymmdd.format(untilDate);
				String rrule = "FREQ=DAILY;UNTIL=" + dtUntill;
				eventValues.put("rrule", rrule);

				long duration = (eventend.getTime() - eventstart
						.getTime()) / 1000;
				eventValues.put("duration", "P" + duration + "S");
			} else if (repeatType == SEvent.RepeatType.WEEKLY_ON_DAY) {
				String dtUntill = yyyymmdd.format(untilDate);
				// The repeat day is turned into a day code for BYDAY, so a repeat day of "3" gives
				// BYDAY=WE.
				String rrule = "FREQ=WEEKLY;UNTIL=" + dtUntill
						+ ";BYDAY="
						+ getWeekDayStr(eventObj.getRepeatDay());
				eventValues.put("rrule", rrule);
				long duration = (eventend.getTime() - eventstart.getTime()) / 1000;
				eventValues.put("duration", "P" + duration + "S");
			} else if (repeatType == SEvent.RepeatType.WEEKLY_ON_FRI_SAT) {
				String dtUntill = yyyymmdd.format(untilDate);
				String rrule = "FREQ=WEEKLY;BYDAY=FR,SA;UNTIL=" + dtUntill;
				eventValues.put("rrule", rrule);
				long duration = (eventend.getTime() - eventstart.getTime()) / 1000;
				eventValues.put("duration", "P" + duration + "S");
			} else if (repeatType == SEvent.RepeatType.MONTHLY_ON_DAY) {
				String dtUntill = yyyymmdd.format(untilDate);
				// Monthly and yearly rules pass the repeat day unchanged, as BYMONTHDAY and
				// BYYEARDAY respectively.
				String rrule = "FREQ=MONTHLY;UNTIL=" + dtUntill
						+ ";BYMONTHDAY=" + eventObj.getRepeatDay();
				eventValues.put("rrule", rrule);
				long duration = (eventend.getTime() - eventstart.getTime()) / 1000;
				eventValues.put("duration", "P" + duration + "S");
			} else if (repeatType == SEvent.RepeatType.YEARLY_ON_DAY) {
				String dtUntill = yyyymmdd.format(untilDate);
				String rrule = "FREQ=YEARLY;UNTIL=" + dtUntill + ";BYYEARDAY="
						+ eventObj.getRepeatDay();
				eventValues.put("rrule", rrule);
				long duration = (eventend.getTime() - eventstart.getTime()) / 1000;
				eventValues.put("duration", "P" + duration + "S");
			} else {
				// A non-repeating event gets the fixed end computed above instead of a rule.
				eventValues.put("dtend", endDate);
			}
			eventValues.put("eventStatus", 1); // confirmed
			eventValues.put("hasAlarm", 1); // 0 for false, 1 for true

			// The event is stored in the device's default time zone, the same zone the date views
			// use.
			String timeZone = TimeZone.getDefault().getID();
			eventValues.put("eventTimezone", timeZone);

			Uri eventUri = getActivity()
					.getApplicationContext()
					.getContentResolver()
					.insert(Uri.parse(eventUriString), eventValues);
			// The provider returns the new row's URI, whose last path segment is the event id the
			// reminder must reference. If that parse throws, the catch returns 0.
			long eventID = Long.parseLong(eventUri.getLastPathSegment());

			String reminderUriString = "content://com.android.calendar/reminders";

			ContentValues reminderValues = new ContentValues();

			reminderValues.put("event_id", eventID);
			reminderValues.put("minutes", 5); // remind 5 minutes before
			reminderValues.put("method", 1); // Alert Methods: DEFAULT(0),
												// ALERT(1), EMAIL(2), SMS(3)

			getActivity()
					.getApplicationContext()
					.getContentResolver()
					.insert(Uri.parse(reminderUriString), reminderValues);
			return eventID;
		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
		return 0;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			TrackingUtils.trackViewName(getActivity(), "Event Detail Screen");
		}
		catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
	}
}
