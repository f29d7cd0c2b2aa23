/*
 * Builds the app's custom Android views as static nested classes: info panels, tag labels, info
 * rows, a loading overlay, list rows for outlets, events and offers, an outlet block and
 * expandable text blocks. Each view inflates its own layout resource into itself during
 * construction, looks up its child views by id and keeps them in fields. It then exposes methods
 * that fill, clear or toggle those children from model objects such as SOutlet, SLocation, STag
 * and SContact, or from plain strings. Constructors catch any exception from init and log it
 * through Utils.printException, so a failed setup leaves a partly built view instead of throwing
 * to the caller. Several click handlers and sizing steps cast the Context to Activity, so these
 * views must be created with an Activity context.
 */
package com.mimelor.eys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.fragments.StoreFinderFragment;
import com.mimelor.eys.fragments.ViewOnMapFragment;
import com.mimelor.model.SContact;
import com.mimelor.model.SLocation;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.utils.JustifyTextView;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.URLSpanNoUnderline;
import com.mimelor.utils.Utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorViewFactory {
    /**
     * Info panel for a map marker that is filled through loadContent or loadContentWithObject.
     * Both first clear earlier text, so one instance can show different places in turn. The panel
     * registers itself as the click listener for the address text and the directions button.
     */
    public static class MapsInfoWindow extends LinearLayout implements View.OnClickListener{

        /**
         * Context stored during init and used later by loadContentWithObject for the distance and
         * address lookups in Utils.
         */
        Context mContext;
        TextView titleTextView;
        TextView addressTextView;
        TextView openingHoursTextView;
        TextView phoneNoTextView;
        Button getDirectionsButton;
        private Logger LOG = LoggerFactory.getLogger(getClass());

        public MapsInfoWindow(Context context) {
            super(context);
            init(context);
        }

        /**
         * Any exception from inflation or view lookup is logged and swallowed here, so the
         * constructor always returns, and view fields not reached before the failure stay null.
         */
        private void init(Context context){
            try {
                mContext = context;
                // Passing attachToRoot true places the inflated children directly under this
                // LinearLayout, which is why the findViewById calls on this view find them.
                LayoutInflater.from(context).inflate(R.layout.maps_info_window_layout, this, true);
                titleTextView = (TextView) findViewById(R.id.infowindowTitleTextView);
                addressTextView = (TextView) findViewById(R.id.infowindowAddressTextView);
                openingHoursTextView = (TextView) findViewById(R.id.infowindowOpeningHoursTextView);
                phoneNoTextView = (TextView) findViewById(R.id.infowindowPhoneNoTextView);
                getDirectionsButton = (Button) findViewById(R.id.infowindowGetDirectionsButton);
                addressTextView.setOnClickListener(this);
                getDirectionsButton.setOnClickListener(this);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }

        /**
         * The overload chosen at compile time only forwards; which branch fills the panel depends
         * on the runtime class checked inside loadContentWithObject.
         */
        public void loadContent(SLocation location)
        {
            loadContentWithObject(location);
        }

        public void loadContent(SOutlet outlet)
        {
            loadContentWithObject(outlet);
        }

        /**
         * setText(null) shows empty text; visibility is left as it is, so hidden fields stay
         * hidden.
         */
        public void clearContent(){
            titleTextView.setText(null);
            addressTextView.setText(null);
            openingHoursTextView.setText(null);
            phoneNoTextView.setText(null);
        }

        /**
         * Branches compare the exact runtime class rather than using instanceof, so a subclass
         * instance matches neither branch and, like a null object, leaves the panel cleared. When
         * Utils returns a distance, the title gets it in parentheses with no space: a name Cafe
         * and formatted distance d give Cafe(d).
         */
        public void loadContentWithObject(SObject object)
        {
            clearContent();
            if(object != null)
            {
                SContact contact;

                // The outlet branch fills the title, address, opening hours and phone in that
                // order, each from the same outlet.
                if(object.getClass() == SOutlet.class)
                {
                    SOutlet outlet = (SOutlet) object;
                    Float distance = Utils.getDistanceFromCurrentLocation(mContext, object);

                    if(distance != null) {
                        CharSequence distStr = Utils.formatedDistanceInKm(distance);
                        titleTextView.setText(outlet.getName() + "(" + distStr + ")");
                    }
                    else
                    {
                        titleTextView.setText(outlet.getName());
                    }

                    addressTextView.setText(Utils.getAddressAsString(mContext, SClientManager.getInstance(), outlet.getAddress()));

                    // Opening hours are written only when non-null and non-empty; otherwise the
                    // text keeps the null set by clearContent.
                    if(outlet.getOperationHours() != null && outlet.getOperationHours().length() > 0)
                    {
                        openingHoursTextView.setText(outlet.getOperationHours());
                    }

                    contact = null;

                    // Only the first contact is consulted, and its phone is written only when
                    // non-empty. A null or empty contacts array, or a null first element, leaves
                    // the phone blank.
                    if(outlet.getContacts() != null && outlet.getContacts().length > 0)
                    {
                        contact = outlet.getContacts()[0];
                    }

                    if(contact != null)
                    {
                        if(contact.getPhone() != null && contact.getPhone().length() > 0) {
                            phoneNoTextView.setText(contact.getPhone());
                        }
                    }
                }
                else if (object.getClass() == SLocation.class)
                {
                    SOutlet location = (SOutlet) object;
                    Float distance = Utils.getDistanceFromCurrentLocation(mContext, object);

                    if(distance != null)
                    {
                        CharSequence distStr = Utils.formatedDistanceInKm(distance);
                        titleTextView.setText(location.getName() + "(" + distStr + ")");
                    }
                    else
                    {
                        titleTextView.setText(location.getName());
                    }

                    addressTextView.setText(Utils.getAddressAsString(mContext, SClientManager.getInstance(), location.getAddress()));

                    if(location.getOperationHours() != null && location.getOperationHours().length() > 0)
                    {
                        openingHoursTextView.setText(location.getOperationHours());
                    }

                    contact = null;

                    if(location.getContacts() != null && location.getContacts().length > 0)
                    {
                        contact = location.getContacts()[0];
                    }

                    if(contact != null)
                    {
                        if(contact.getPhone() != null && contact.getPhone().length() > 0) {
                            phoneNoTextView.setText(contact.getPhone());
                        }
                    }
                }


            }
        }

        @Override
        public void onClick(View v) {
            if(v == getDirectionsButton)
            {
                System.out.println();
            }
            else if(v == addressTextView)
            {

            }
        }
    }

    /**
     * Single label view showing one tag name, taken from the tag_view layout.
     */
    public static class TagView extends LinearLayout {

        private Logger LOG = LoggerFactory.getLogger(getClass());
        protected TextView mTitle;

        public TagView(Context context, String tagName) {
            super(context);
            try{
                init(context, tagName);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        /**
         * Any inflation or lookup error is wrapped in a new Exception and rethrown, so the
         * constructor's catch is the one place it is logged.
         */
        private void init(Context context, String tagName) throws Exception {

            LOG.info("init");
            LOG.debug("init with tagName: " + tagName);

            try {
                LayoutInflater.from(context).inflate(R.layout.tag_view, this, true);

                mTitle = (TextView) findViewById(R.id.outletTagTextView);
                // The label is cleared before the null check, so a null tagName shows an empty
                // label rather than any text from the layout.
                mTitle.setText(null);

                if(tagName != null){
                    mTitle.setText(tagName);
                }
            }catch(Exception e){
                throw new Exception(e);
            }
        }
    }
    /**
     * Row with a title and a description whose behaviour depends on the title text. Some titles
     * add colours, click actions or a different layout before the shared step that fills the
     * description.
     */
    public static class InfoView extends LinearLayout {

        private Logger LOG = LoggerFactory.getLogger(getClass());
        protected TextView mTitle;
        /**
         * Holds the caller's listener only when one was passed; it stays null otherwise.
         */
        protected OnClickListener mOnClickListner;
        protected TextViewPlus mDescription;

        public InfoView(Context context, String title, String description, boolean isHtml, OnClickListener onClickListner) {
            super(context);
            try{
            init(context, title, description, isHtml, onClickListner);
            } catch(Exception e)
            {
                Utils.printException(e, LOG);
            }
        }

        /**
         * Lint DefaultLocale is suppressed because the branches below call toLowerCase without a
         * Locale argument.
         */
        @SuppressLint("DefaultLocale")
		private void init(final Context context, String title, String description, boolean isHtml, OnClickListener onClickListener) throws Exception {

            LOG.info("init");
            LOG.debug("init with title: " + title + ", description: " + description + ", isHtml: " + isHtml + ", onClickListener: " + onClickListener);

            try {


                LayoutInflater.from(context).inflate(R.layout.location_info, this, true);

                mTitle = (TextView) findViewById(R.id.titleTextView);
                mTitle.setText(null);
                mDescription = (TextViewPlus) findViewById(R.id.descriptionTextView);

                // The title is shown as given, and the branches below then key off its text.
                mTitle.setText(title);

                if(title != null)
                {
                    // The Address match is exact and case-sensitive, unlike the later branches,
                    // which lowercase the title first. The click opens ViewOnMapFragment with no
                    // arguments through fireFragmentIntent. That call casts the context to
                    // Activity, so a non-Activity context fails only when the text is tapped.
                    if (title.equals("Address"))
                    {
                        mDescription.setTextColor(getResources().getColor(R.color.text_default_color));
                        mDescription.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                MimelorFragmentActivity.fireFragmentIntent((Activity) context, ViewOnMapFragment.class, null);
                            }
                        });
                    }
                    else if(title.toLowerCase().equals("getting here"))
                    {
                        // For a title equal to "getting here" in any case, the title view is
                        // hidden and the title itself is shown as the description, with a newline
                        // above it, centred, purple, semibold and 15 sp. The early return skips
                        // the shared fill below, so the description argument, isHtml and the
                        // caller's listener are all ignored.
                        mTitle.setVisibility(View.GONE);
                        description = "\n" + title;
                        mDescription.setText(description);
                        mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
                        mDescription.setTextColor(getResources().getColor(R.color.color_85_25_106_purple));
                        mDescription.setCustomFont(context, context.getString(R.string.app_font_semi_bold));
                        mDescription.setTextSize(15);

                        return;
                    }
                    else if(title.toLowerCase().contains("concierge"))                {
                        mDescription.setTextColor(getResources().getColor(R.color.text_heading_default_color));
                        mDescription.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Bundle b = new Bundle(1);
                                b.putString("INDOOR_MAP_ID", "con");
                                MimelorFragmentActivity.fireFragmentIntent((Activity) context, StoreFinderFragment.class, b);
                            }
                        });
                    }
                    else if(title.toLowerCase().contains("services"))
                    {
                        // For titles containing "services", the description is only trimmed. The
                        // trimmed text then goes through the shared fill below; null stays null
                        // and ends up as empty text.
                        LOG.debug("services description: " + description + ". end");
                        description = description != null ? description.trim() : null;
                    }
                    else if(title.toLowerCase().contains("phone"))
                    {
                        // The description parameter is reassigned in other branches, so it is not
                        // effectively final. The final copy is what lets the anonymous listeners
                        // below read the number.
                        mDescription.setTextColor(getResources().getColor(R.color.text_heading_default_color));
                        final String finalDescription = description;
                        mDescription.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // Each tap builds a new dialog. Its title is the app name from
                                // Constants.Defaults, and its message is the number with a newline
                                // above it, centred at 18 sp. The Call button passes that same
                                // number to Utils.fireCallIntent and then dismisses; Cancel only
                                // dismisses.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(Constants.Defaults.APP_NAME.getValue(context));
                                TextView tvMessage = new TextView(context);
                                tvMessage.setText("\n" + finalDescription);
                                tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
                                tvMessage.setTextSize(18);
                                builder.setView(tvMessage);

                                builder.setPositiveButton(context.getString(R.string.call_text), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        Utils.fireCallIntent((Activity)context, finalDescription);

                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(context.getString(R.string.cancel_text), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }

                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                }

                // Shared fill for every branch except "getting here", which returned early.
                mDescription.setText(null);

                if(isHtml)
                {
                    // LinkMovementMethod is what makes links in the HTML description respond to
                    // taps; plain text never gets it.
                    mDescription.setMovementMethod(LinkMovementMethod.getInstance());
                }

                if(description != null)
                {
                    if(isHtml)
                    {
                        // Html.fromHtml yields a Spanned. Wrapping it with Spannable.Factory gives
                        // URLSpanNoUnderline.removeUnderlines a mutable Spannable to rework before
                        // the text is shown.
                        Spannable spannedText = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(description));
                        Spannable processedText = URLSpanNoUnderline.removeUnderlines(spannedText);
                        mDescription.setText(processedText);

                    }
                    else
                    {
                        mDescription.setText(description);

                    }
                }
                else
                {
                    mDescription.setText("");
                }

                // A view holds only one OnClickListener, so a caller-supplied listener replaces
                // whatever the Address, concierge or phone branch set. For example, a "Phone"
                // title with a non-null listener never opens the call dialog.
                if(onClickListener != null)
                {
                    mOnClickListner = onClickListener;
                    mDescription.setOnClickListener(mOnClickListner);
                }
                else
                {
                    LOG.warn("onClickListener was null");
                }
            } catch(Exception e)
            {
                Utils.printException(e, LOG);
            }
        }
    }

    /**
     * Loading overlay that inflates the loadingview layout and consumes every touch while it is in
     * the hierarchy.
     */
    public static class LoadingView extends RelativeLayout {

        private Logger LOG = LoggerFactory.getLogger(getClass());

        public LoadingView(Context context) {
            super(context);
            try {
                init(context);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {

            LOG.info("init");

            try {
                LayoutInflater.from(context).inflate(R.layout.loadingview, this, true);
            }catch(Exception e){
                throw new Exception(e);
            }
        }

        /**
         * Returning true intercepts every touch before any child of the overlay can receive it.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }

        /**
         * Returning true claims each event, so views underneath the overlay get no touches while
         * it is shown.
         */
        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    /**
     * Directory list row for one outlet. Its child views are public fields, so callers can change
     * them directly after loadContentWithObject has run.
     */
    public static class DirectoryListingRow extends LinearLayout implements View.OnClickListener{

        public Context mContext;

        public RelativeLayout mMainLayout;
        public TextView mHeaderTextView;
        public TextView mTitleTextView;
        public TextView mDescTextView;
        public TextView mTagTextView;
        public ImageView mOutletImageView;
        public TextView mAddressTextView;
        public TextView mOpeningHoursTextView;
        public TextView mPhoneNoTextView;
        public TextView mDistanceTextView;

        /**
         * Container for the opening hours text; both clearContent and loadContentWithObject set it
         * to GONE.
         */
        public LinearLayout mOpeningHoursContainerView;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        public DirectoryListingRow(Context context) {
            super(context);
            try{
                init(context);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        /**
         * Inflation errors are wrapped and rethrown for the constructor to log; the header starts
         * hidden.
         */
        private void init(Context context) throws Exception {

            LOG.info("init");

            try {
                mContext = context;
                LayoutInflater.from(context).inflate(R.layout.store_directory_row, this, true);
                mMainLayout = (RelativeLayout) findViewById(R.id.rlStoreDirectoryRowMain);
                mHeaderTextView = (TextView) findViewById(R.id.outletHeaderTextView);
                mTitleTextView = (TextView) findViewById(R.id.outletTitleTextView);
                mDescTextView = (TextView) findViewById(R.id.outletDescTextView);
                mOutletImageView = (ImageView) findViewById(R.id.outletImageView);
                mAddressTextView = (TextView) findViewById(R.id.outletAddressTextView);
                mOpeningHoursTextView = (TextView) findViewById(R.id.outletOpeningHoursTextView);
                mOpeningHoursContainerView = (LinearLayout) findViewById(R.id.outletOpeningHourstContainerView);
                mPhoneNoTextView = (TextView) findViewById(R.id.outletPhoneNoTextView);
                mDistanceTextView = (TextView) findViewById(R.id.outletDistanceTextView);
                mTagTextView = (TextView) findViewById(R.id.outletTagTextView);
                // The phone text is the only child given this row as its click listener.
                mPhoneNoTextView.setOnClickListener(this);
                mHeaderTextView.setVisibility(View.GONE);
            }catch(Exception e){
                throw new Exception(e);
            }
        }

        /**
         * Fills the row only when the object's runtime class is exactly SOutlet; any other object,
         * or null, leaves it as clearContent left it. Calling clearContent first removes values
         * from an earlier object, so stale phone, distance or tag values never carry over.
         */
        public void loadContentWithObject(SObject object, String headerTitle)
        {
            clearContent();
            if(object != null)
            {
                SContact contact;

                if(object.getClass() == SOutlet.class)
                {
                    SOutlet outlet = (SOutlet) object;

                    mTitleTextView.setText(outlet.getName());

                    // The address is only written when non-empty. Otherwise it stays empty, as
                    // cleared by clearContent.
                    String address = Utils.getAddressAsStringUnitno(mContext, SClientManager.getInstance(), outlet.getAddress());

                    if(address != null && address.toString().length() > 0)
                    {
                        mAddressTextView.setText(address);
                    }

                    if(outlet.getOperationHours() != null && outlet.getOperationHours().length() > 0)
                    {
                        // the opening hours container is deliberately kept hidden
                        mOpeningHoursContainerView.setVisibility(View.GONE);
                        mOpeningHoursTextView.setText(outlet.getOperationHours());
                    }

                    contact = null;

                    if(outlet.getContacts() != null && outlet.getContacts().length > 0)
                    {
                        contact = outlet.getContacts()[0];
                    }

                    // The phone becomes VISIBLE only for a non-empty first-contact phone.
                    // Otherwise it stays INVISIBLE from clearContent, which keeps its space in the
                    // row.
                    if(contact != null)
                    {
                        if(contact.getPhone() != null && contact.getPhone().length() > 0) {
                            mPhoneNoTextView.setVisibility(View.VISIBLE);
                            mPhoneNoTextView.setText(contact.getPhone());
                        }
                    }

                    // Any non-null distance is shown, including zero, unlike the setDistance
                    // methods of the event and offer rows, which hide values of zero or less.
                    Float distance = Utils.getDistanceFromCurrentLocation(mContext, object);

                    if(distance != null)
                    {
                        mDistanceTextView.setText(Utils.formatedDistanceInKm(distance));
                        mDistanceTextView.setVisibility(View.VISIBLE);
                    }

                    {  /* Start Finding tag */
                    	// Picks the first tag that is not of type ZONE and is valid for today, and
                    	// the break stops at that one. For tags ZONE A, expired B, valid C, valid
                    	// D, only C is shown. If none qualifies, the label stays hidden from
                    	// clearContent.
                    	STag[] tags = outlet.getTags();
                    	Date today = new Date();
                    	if (tags != null && tags.length > 0) {
                    		for(STag tag: tags){
                    			if(tag.getTagType() != STag.TagType.ZONE &&  tag.isValidFor(today))
                    			{
                    				setTagName(tag.getName());
                    				break;
                    			}
                    		}
                    	}
                    }  /* End Finding tag */
                }
                if (headerTitle != null) {
                    mHeaderTextView.setText(headerTitle);
                    mHeaderTextView.setVisibility(View.GONE);
                } else {
                    mHeaderTextView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null name hides the label. Any non-null name, including an empty string, makes it
         * visible.
         */
        public void setTagName(String tagName) {
            LOG.debug("set Tag name: " + tagName);
            if(tagName == null){
                mTagTextView.setVisibility(View.GONE);
            }
            else{
                mTagTextView.setVisibility(View.VISIBLE);
                mTagTextView.setText(tagName);
            }
        }

        /**
         * The phone uses INVISIBLE, which keeps its space, while the hours container, distance and
         * tag use GONE, which collapses them. This affects row height and alignment.
         */
        public void clearContent()
        {
            LOG.info("clear content");

            mTitleTextView.setText(null);
            mDescTextView.setText(null);
            mOutletImageView.setImageResource(R.color.transparent);
            setTagName(null);
            mAddressTextView.setText(null);
            mOpeningHoursTextView.setText(null);
            mPhoneNoTextView.setText(null);
            mDistanceTextView.setText(null);
            mTagTextView.setText(null);
            mOpeningHoursContainerView.setVisibility(View.GONE);
            mPhoneNoTextView.setVisibility(View.INVISIBLE);
            mDistanceTextView.setVisibility(View.GONE);
            mTagTextView.setVisibility(View.GONE);
        }

        /**
         * Dials whatever text the phone view currently shows, so it follows the last
         * loadContentWithObject call.
         */
        @Override
        public void onClick(View v) {
            if(v == mPhoneNoTextView)
            {
                String phoneNo = (String) mPhoneNoTextView.getText();
                Utils.dialPhone(mContext, phoneNo);
            }
        }
    }

    /**
     * Event list row with an image, title, description, optional start and end dates and an
     * optional distance.
     */
    public static class EventListingRow extends LinearLayout{

        public Context mContext;

        public ImageView mOfferImageView;
        public TextView mTitleTextView;
        public TextView mDescTextView;
        private LinearLayout mEventEndDateContainerView;
        private TextView mEventEndDateTextView;
        private LinearLayout mEventStartDateContainerView;
        private TextView mEventStartDateTextView;
        private TextView mDistanceTextView;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        public EventListingRow(Context context) {
            super(context);
            try{
                init(context);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {

            LOG.info("init");

            try {
                mContext = context;
                LayoutInflater.from(context).inflate(R.layout.event_listing_row, this, true);
                mOfferImageView = (ImageView) findViewById(R.id.offerImageView);
                mTitleTextView = (TextView) findViewById(R.id.tvEventOrganizer);
                mDescTextView = (TextView) findViewById(R.id.descriptionTextView1);
                mEventStartDateContainerView = (LinearLayout) findViewById(R.id.eventStartDateContainerView);
                mEventStartDateTextView = (TextView) findViewById(R.id.eventStartDateTextView);
                mEventEndDateContainerView = (LinearLayout) findViewById(R.id.eventEndDateContainerView);
                mEventEndDateTextView = (TextView) findViewById(R.id.eventEndDateTextView);
                mDistanceTextView = (TextView) findViewById(R.id.eventDistanceTextView);

                // The image is made square with a side of half the screen width: a 1080 px wide
                // screen gives 540 by 540. The params class must match the image's parent layout
                // type, and the Activity cast requires an Activity context.
                Point size = Utils.getScreenSize((Activity)context);
                int imageWidth = size.x / 2;
                int imageHeight = imageWidth;
                mOfferImageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
            }catch(Exception e){
                // Unlike the other rows, errors here are logged and not rethrown, so the
                // constructor's catch never receives them.
                Utils.printException(e, LOG);
            }
        }

        /**
         * A null or empty string hides the whole date container, label included, not just the
         * text.
         */
        public void setEventStartDate(String startDateStr) {
            if(startDateStr == null || startDateStr.length() <= 0)
            {
                mEventStartDateContainerView.setVisibility(View.GONE);
            }
            else
            {
                mEventStartDateTextView.setText(startDateStr);
                mEventStartDateContainerView.setVisibility(View.VISIBLE);
            }
        }

        public void setEventEndDate(String endDateStr){
            if(endDateStr == null || endDateStr.length() <= 0)
            {
                mEventEndDateContainerView.setVisibility(View.GONE);
            }
            else
            {
                mEventEndDateTextView.setText(endDateStr);
                mEventEndDateContainerView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Null, zero and negative distances all hide the text: 0f is hidden, while 350f is
         * formatted by Utils.formatedDistanceInKm and shown.
         */
        public void setDistance(Float distance)
        {
            if(distance == null || distance <= 0)
            {
                mDistanceTextView.setVisibility(View.GONE);
            }
            else
            {
                mDistanceTextView.setText(Utils.formatedDistanceInKm(distance));
                mDistanceTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Dates and distance use GONE so they collapse, and the image is reset to a transparent
         * colour resource.
         */
        public void clearContent()
        {
            LOG.info("clear content");

            mTitleTextView.setText(null);
            mDescTextView.setText(null);
            mEventStartDateContainerView.setVisibility(View.GONE);
            mEventEndDateContainerView.setVisibility(View.GONE);
            mDistanceTextView.setVisibility(View.GONE);

            mOfferImageView.setImageResource(R.color.transparent);
        }
    }

    /**
     * Offer list row with the image on the left half of the screen and details on the right. An
     * overlay label can show used, expired or new, and there are discount, campaign, date and
     * distance texts. Several setters treat the overlay and the discount text as mutually
     * exclusive.
     */
    public static class OffersListingRow extends LinearLayout{

        public Context mContext;

        public ImageView mOfferImageView;
        public TextView mTitleTextView;
        public TextView mDescTextView;
        public TextView mDiscountTextView;
        public TextView mExpiredTextView;

        private TextView mDistanceTextView;

        public RelativeLayout mOfferImageViewLayout;
        public RelativeLayout mOfferDetailViewLayout;
        public ImageView mUsedTagImageView;
        public FrameLayout mRedeemedLayout;
        public TextViewPlus mDateTextView;
        private RelativeLayout rlCampaignTag;
        private LinearLayout llCampaignTagCoverLayout;
        private TextViewPlus tvCampaignTag;
        private TextView imgOfferListSoldoutTextView;
        public ImageView mStarIcon;
        public ImageView mMagnifying;
        public RelativeLayout rlDateExpireInfo;
        public RelativeLayout rlMainContainer;
        public View rlDateExpireInfoSubView;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        public OffersListingRow(Context context) {
            super(context);
            try{
                init(context);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context) throws Exception {

            LOG.info("init");

            try {
                mContext = context;
                LayoutInflater.from(context).inflate(R.layout.offers_listing_row, this, true);
                mTitleTextView = (TextView) findViewById(R.id.titleTextView1);
                mDescTextView = (TextView) findViewById(R.id.descriptionTextView1);
                mDateTextView = (TextViewPlus) findViewById(R.id.dateTextView1);
                mOfferImageView = (ImageView) findViewById(R.id.offerImageView);
                mOfferImageViewLayout = (RelativeLayout) findViewById(R.id.offerImageViewLayout);
                mOfferDetailViewLayout = (RelativeLayout) findViewById(R.id.offerDetailViewLayout);
                mRedeemedLayout = (FrameLayout) findViewById(R.id.flUsedTag);
                mStarIcon = (ImageView) findViewById(R.id.star_tag_image);
                mStarIcon.setVisibility(View.INVISIBLE);

                mMagnifying = (ImageView) findViewById(R.id.imvOfferListRowmagnifying);
                mMagnifying.setVisibility(View.GONE);

                rlMainContainer = (RelativeLayout) findViewById(R.id.rlOfferRowMainContainer);

                llCampaignTagCoverLayout = (LinearLayout) findViewById(R.id.llCampaignTagCoverLayout);
                rlCampaignTag = (RelativeLayout) findViewById(R.id.rlCampaignTagLayout);
                tvCampaignTag = (TextViewPlus) findViewById(R.id.tvOfferListCampaignTag);
                mDiscountTextView = (TextView) findViewById(R.id.offers_listing_discount_texview);
                mUsedTagImageView = (ImageView) findViewById(R.id.offerUsedTagImageView);

                mExpiredTextView = (TextView) findViewById(R.id.tvBoothId);
                mDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
                rlDateExpireInfo = (RelativeLayout) findViewById(R.id.rlDateExpiredInfo);

                // The image box is half the screen width and square, and the details box takes the
                // rest of the width at the same height. A 1080 px screen gives 540 and 540; a 1081
                // px screen gives 540 and 541, because integer division rounds down. The two
                // widths always add up to the full screen width.
                Point size = Utils.getScreenSize((Activity)context);
                int imageWidth = size.x / 2;
                int imageHeight = imageWidth;

                mOfferImageViewLayout.setLayoutParams(new LinearLayout.LayoutParams(imageWidth,imageHeight));
                mOfferDetailViewLayout.setLayoutParams(new LinearLayout.LayoutParams(size.x - imageWidth, imageHeight));

                // The campaign cover gets the image's height and starts INVISIBLE. Its params cast
                // to RelativeLayout.LayoutParams, so a different parent type throws, and the error
                // is wrapped and rethrown.
                RelativeLayout.LayoutParams llCampaignTagCoverLayoutParams = (RelativeLayout.LayoutParams) llCampaignTagCoverLayout.getLayoutParams();
                llCampaignTagCoverLayoutParams.height = imageHeight;
                llCampaignTagCoverLayout.setLayoutParams(llCampaignTagCoverLayoutParams);
                llCampaignTagCoverLayout.setVisibility(View.INVISIBLE);

                // The campaign tag block is given the image's width so it spans the image column.
                LinearLayout.LayoutParams llCampaignTagLayoutParams = (LinearLayout.LayoutParams) rlCampaignTag.getLayoutParams();
                llCampaignTagLayoutParams.width = imageWidth;
                rlCampaignTag.setLayoutParams(llCampaignTagLayoutParams);

                // The overlay covers a quarter of the image area: half its width and half its
                // height, so 270 by 270 for a 540 px image.
                RelativeLayout.LayoutParams redeemTagLayout = (RelativeLayout.LayoutParams) mRedeemedLayout.getLayoutParams();
                redeemTagLayout.width = imageWidth / 2;
                redeemTagLayout.height = imageHeight / 2;
                mRedeemedLayout.setLayoutParams(redeemTagLayout);

                imgOfferListSoldoutTextView = (TextView) findViewById(R.id.imgOfferListSoldoutTextView);

            }catch(Exception e){
                throw new Exception(e);
            }
        }

        /**
         * After this, the overlay, discount, date and campaign text are INVISIBLE, while distance
         * is GONE and so takes no space.
         */
        public void clearContent()
        {
            LOG.info("clear Conetnt");

            mTitleTextView.setText(null);
            mDescTextView.setText(null);
            mDateTextView.setText(null);
            mOfferImageView.setImageResource(R.color.transparent);
            mDiscountTextView.setText(null);
            mExpiredTextView.setText(null);
            setDiscountViewVisible(false);
            setRedeemedTagVisible(false);
            setDateVisible(false);
            mDistanceTextView.setVisibility(View.GONE);
            imgOfferListSoldoutTextView.setVisibility(View.INVISIBLE);
        }

        /**
         * Showing the discount hides the overlay, but hiding it leaves the overlay untouched, so
         * call order decides the result. Calling this with true and then
         * setRedeemedTagVisible(true) ends with the overlay shown; the reverse order ends with the
         * discount shown.
         */
        public void setDiscountViewVisible(boolean visible)
        {
            LOG.debug("set discount view visible: " + visible);
            if(visible == true)
            {
                mDiscountTextView.setVisibility(View.VISIBLE);
                mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                mDiscountTextView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The used, expired and new setters share one image view and one overlay, so the last true
         * call decides which label shows. A false call from any of them hides the overlay whatever
         * label it held: setRedeemedTagVisible(true) followed by setNewTagVisible(false) hides the
         * used label.
         */
        public void setRedeemedTagVisible(boolean visible)
        {
            LOG.debug("set redeemedTag visible: " + visible);
            if(visible == true)
            {
                mUsedTagImageView.setImageResource(R.drawable.n_label_used);
                mRedeemedLayout.setVisibility(View.VISIBLE);
                mDiscountTextView.setVisibility(View.INVISIBLE);
            }
            else
            {
            	mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Same overlay rule as setRedeemedTagVisible, with the expired label image.
         */
        public void setExpiredCoupon(boolean isExpired){
            LOG.debug("set expired coupon - isExpired: "+ isExpired);
            if(isExpired){
                mUsedTagImageView.setImageResource(R.drawable.n_label_expired);
                mRedeemedLayout.setVisibility(View.VISIBLE);
                mDiscountTextView.setVisibility(View.INVISIBLE);
            } else {
                mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Same overlay rule as setRedeemedTagVisible, with the new label image.
         */
        public void setNewTagVisible(boolean visible){
            LOG.debug("setNewTagVisible: " + visible);
            if(visible){
                mUsedTagImageView.setImageResource(R.drawable.n_label_new);
                mRedeemedLayout.setVisibility(View.VISIBLE);
                mDiscountTextView.setVisibility(View.INVISIBLE);
            }else{
                mRedeemedLayout.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the date's space, so the layout does not shift when it
         * toggles.
         */
        public void setDateVisible(boolean visible)
        {
            LOG.debug("set date visible: " + visible);
            if(visible == true)
            {
                mDateTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                mDateTextView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Names that are null or only whitespace hide the text: "  " trims to length 0 and is
         * hidden. A non-blank name is shown untrimmed in imgOfferListSoldoutTextView.
         */
        public void setCampaignTag(String tagName)
        {
            LOG.debug("setCampaignTag with tagname: " + tagName);

            if(tagName != null && tagName.trim().length() > 0)
            {
                imgOfferListSoldoutTextView.setText(tagName);
                imgOfferListSoldoutTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                imgOfferListSoldoutTextView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Same rule as EventListingRow.setDistance: null, zero or negative hides the distance.
         */
        public void setDistance(Float distance)
        {
            if(distance == null || distance <= 0)
            {
                mDistanceTextView.setVisibility(View.GONE);
            }
            else
            {
                mDistanceTextView.setText(Utils.formatedDistanceInKm(distance));
                mDistanceTextView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Outlet block showing the full name with an optional distance, the address, HTML opening
     * hours and a phone. Tapping the address opens a dialog with two navigation choices, and
     * tapping the phone dials the first contact.
     */
    public static class OutletView extends LinearLayout implements View.OnClickListener {

        protected Context mContext;
        protected SOutlet mOutlet;
        protected TextView mTitleTextView;
        protected TextView mHoursTextView;
        protected TextView mTelBtn;
        protected TextView mAddressBtn;
        protected ViewGroup mTelContainer;

        private Logger LOG = LoggerFactory.getLogger(getClass());

        /**
         * Passes a null distance, so the title gets no distance suffix.
         */
        public OutletView(Context context, SOutlet outlet) {
            super(context);
            try{
                init(context, outlet, null);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        public OutletView(Context context, SOutlet outlet, Float distanceInMeters) {
            super(context);
            try{
                init(context, outlet, distanceInMeters);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context, SOutlet outlet, Float distanceInMeters) throws Exception {

            // For a null outlet the view hides itself and inflates nothing. mOutlet and mContext
            // stay null, which makes onClick do nothing.
            if(outlet == null)
            {
                setVisibility(View.GONE);
                LOG.warn("outlet was null: " + outlet);
            }
            else
            {
                LOG.debug("init with outlet name: " + outlet.getName() + ", distance in Meters: " + distanceInMeters);

                try {
                    mContext = context;
                    mOutlet = outlet;
                    LayoutInflater.from(context).inflate(R.layout.outlet_view, this, true);
                    mTitleTextView = (TextView) findViewById(R.id.outletTitleTextView);
                    mHoursTextView = (TextView) findViewById(R.id.outletHoursTextView);
                    mAddressBtn = (TextView) findViewById(R.id.outletAddressBtn);
                    mTelBtn = (TextView) findViewById(R.id.outletTelBtn);
                    mTelBtn.setOnClickListener(this);
                    mTelContainer = (ViewGroup) findViewById(R.id.outletTelContainer);
                    mAddressBtn.setOnClickListener(this);
                    // The suffix has a space before the parenthesis, unlike MapsInfoWindow, and is
                    // added only when formatting returns non-null: name N with formatted distance
                    // d gives N (d).
                    String title = Utils.getOutletFullName(mContext, outlet);

                    if(distanceInMeters != null )
                    {
                        CharSequence formatedDist = Utils.formatedDistanceInKm(distanceInMeters);

                        if(formatedDist != null) {
                            title = title + " (" + formatedDist + ")";
                        }
                    }

                    mTitleTextView.setText(title);

                    String address = Utils.getAddressAsStringUnitno(mContext, SClientManager.getInstance(), outlet.getAddress());

                    // The address is set only when non-empty; otherwise the button's text is not
                    // touched here.
                    if(address != null && address.length() > 0)
                    {
                        mAddressBtn.setText(address);
                    }
                    // Hours are parsed as HTML, so markup such as line breaks is rendered. A null
                    // value shows empty text instead of being parsed.
                    if(outlet.getOperationHours() != null)
                    {
                        LOG.debug("outlet hours: " + Html.fromHtml(outlet.getOperationHours()));
                        mHoursTextView.setText(Html.fromHtml(outlet.getOperationHours()));
                    }
                    else
                    {
                        mHoursTextView.setText("");
                    }

                    mTelBtn.setText(null);

                    // The whole phone container is hidden when there are no contacts or the first
                    // contact's phone is null or empty. TextUtils.isEmpty alone would already
                    // cover the null case.
                    if(outlet.getContacts() == null || outlet.getContacts().length <= 0 || outlet.getContacts()[0].getPhone() == null || TextUtils.isEmpty(outlet.getContacts()[0].getPhone()))
                    {
                        mTelContainer.setVisibility(View.GONE);
                    }
                    else
                    {
                        mTelBtn.setText(outlet.getContacts()[0].getPhone());
                        mTelBtn.setOnClickListener(this);
                    }
                }catch(Exception e){
                    throw new Exception(e);
                }
            }
        }

        /**
         * Both fields are set only when init received an outlet, so a view built for a null outlet
         * ignores all clicks.
         */
        @Override
        public void onClick(View v) {
            if(mOutlet != null && mContext != null)
            {

                try {
                    if(v == mAddressBtn)
                    {
                        // Each address tap builds a fresh untitled dialog from the custom_dialog
                        // layout. The resource strings set on each button replace the literal set
                        // just before them, so the resource text is what shows.
                        final Dialog dialog = new Dialog(mContext);
                        dialog.getWindow();
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.custom_dialog);
                        TextView title = (TextView) dialog.findViewById(R.id.tvDialogTitle);
                        title.setText(mContext.getString(R.string.dialog_direction_title));
                        Button getDirectionsBtn = (Button) dialog.findViewById(R.id.btnDialogOption1);
                        getDirectionsBtn.setText("Locate the conference");
                        getDirectionsBtn.setText(mContext.getString(R.string.dialog_direction_locate_mall));
                        Button getToOffersBtn = (Button) dialog.findViewById(R.id.btnDialogOption2);
                        getToOffersBtn.setText("Locate the booth");
                        getToOffersBtn.setText(mContext.getString(R.string.dialog_direction_locate_store));

                        // Both options put the outlet id under OUTLET_ID and fire a fragment
                        // intent, one for StoreFinderFragment and one for ViewOnMapFragment. They
                        // dismiss the dialog only after firing, and the Activity cast requires an
                        // Activity context.
                        getToOffersBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Bundle b = new Bundle(1);
                                b.putInt("OUTLET_ID", mOutlet.getId());

                                MimelorFragmentActivity.fireFragmentIntent((Activity) mContext, StoreFinderFragment.class, b);
                                dialog.dismiss();

                            }
                        });

                        getDirectionsBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Bundle b = new Bundle(1);
                                b.putInt("OUTLET_ID", mOutlet.getId());

                                MimelorFragmentActivity.fireFragmentIntent((Activity) mContext, ViewOnMapFragment.class, b);
                                dialog.dismiss();

                            }
                        });

                        dialog.show();
                    }
                    else if(v == mTelBtn)
                    {
                        // call the first contact's number
                        if(mOutlet.getContacts() != null && mOutlet.getContacts().length > 0)
                        {
                            // The tel button can only be tapped when its container is visible,
                            // which init allows only for a non-empty first phone.
                            String phoneNo = mOutlet.getContacts()[0].getPhone();
                            Utils.dialPhone(mContext, phoneNo);
                        }
                    }
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
        }
    }

    /**
     * Title plus an HTML description limited to maxLines, using the same detail_view layout as
     * DetailView. No click handling is attached to the read-more button here.
     */
    public static class MerchantDetailView extends LinearLayout {

        private Logger LOG = LoggerFactory.getLogger(getClass());
        protected TextView mTitle;
        protected JustifyTextView mDescription;
		public Button mReadMoreBtn;
        private int maxLines;

        public MerchantDetailView(Context context, String title, String description, int maxLines) {
            super(context);
            try{
                init(context, title, description, maxLines);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        private void init(Context context, String title, String description, int maxLines) throws Exception {

            LOG.debug("init with title: " + title + ", description: " + description +", maxLines: "+maxLines);

            try {
                LayoutInflater.from(context).inflate(R.layout.detail_view, this, true);
                this.maxLines = maxLines;
                mTitle = (TextView) findViewById(R.id.tvDetailViewTitle);
                // Each use of the title view is null-checked, so a layout without it still shows
                // the description.
                if (mTitle != null) {
                    mTitle.setVisibility(View.VISIBLE);
                    mTitle.setText(null);
                }
                if (mTitle != null && title != null) {
                    mTitle.setText(title);
                }

                mReadMoreBtn = (Button) findViewById(R.id.btnDetailViewReadMore);
                mDescription = (JustifyTextView) findViewById(R.id.tvDetailViewDesciptionMain);

                mDescription.setText(null);

                // The description is rendered as HTML and capped at maxLines. The read-more button
                // is hidden only for a null or whitespace-only description; otherwise it keeps the
                // layout's visibility whatever the text length.
                if (description != null) {
                    LOG.debug("description have text:"+ description.trim()+".");
                    mDescription.setText(Html.fromHtml(description));
                    mDescription.setMaxLines(this.maxLines);
                    if(description.trim().length() == 0){// description holds only whitespace
                    	LOG.debug("description have length == 0, hide read more text");
                    	this.mReadMoreBtn.setVisibility(View.GONE);
                    	
                    }
                } else {
                	LOG.debug("desription is null");
                	mDescription.setVisibility(View.GONE);
                	this.mReadMoreBtn.setVisibility(View.GONE);
                }

            }catch(Exception e){
                throw new Exception(e);
            }
        }
    }

    /**
     * Expandable text block with two modes chosen by the constructor. The int constructor caps the
     * description at a line count and toggles the cap; the String constructor shows or hides a
     * second expand text. A non-null onClickDetailViewListner takes over read-more taps in both
     * modes.
     */
    public static class DetailView extends LinearLayout implements View.OnClickListener {

        private Logger LOG = LoggerFactory.getLogger(getClass());
        protected TextView mTitle;
        protected JustifyTextView mDescription;
        protected TextView mDescriptionExpand;
        protected Button mReadMoreBtn;
        /**
         * Collapsed line limit, restored by onClick when the text collapses again; a zero from the
         * caller becomes 2.
         */
        int maxLines;
        /**
         * Set true only by the expand-text init and checked by onClick to choose which toggle
         * runs.
         */
        private boolean isHaveExpandDescription = false;
        public static final int MAX_LINES_LIMITED = 7;
        private ImageView imgDivider;
        /**
         * When non-null, onClick passes every read-more tap to it and skips both built-in toggles.
         */
        private OnClickDetailViewListner onClickDetailViewListner; 

        public DetailView(Context context, String title, String description, int maxLines) {
            super(context);
            try{
                init(context, title, description, maxLines);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        public DetailView(Context context, String title, String description, String descriptionExpand) {
            super(context);
            try{
                init(context, title, description, descriptionExpand);
            }catch(Exception e){
                Utils.printException(e, LOG);
            }
        }

        /**
         * In this mode the title starts GONE and appears only after showTitle; the description is
         * trimmed before display.
         */
        private void init(Context context, String title, String description, int maxLines) throws Exception {

            LOG.debug("init with title: " + title + ", description: " + description +", maxLines: "+maxLines);

            try {
                LayoutInflater.from(context).inflate(R.layout.detail_view, this, true);
                this.maxLines = maxLines;
                // A zero limit becomes 2, both in this local copy, which feeds the read-more check
                // below, and in the field used by the setMaxLines calls.
                if (maxLines == 0) {
                    maxLines = 2;
                    this.maxLines = maxLines;
                }
                mTitle = (TextView) findViewById(R.id.tvDetailViewTitle);
                mTitle.setVisibility(View.GONE);
                mTitle.setText(null);
                if (title != null) {
                    mTitle.setText(title);
                }
                mReadMoreBtn = (Button) findViewById(R.id.btnDetailViewReadMore);
                // The read-more button starts INVISIBLE and is shown or hidden after layout by the
                // posted check below.
                mReadMoreBtn.setVisibility(View.INVISIBLE);
                mReadMoreBtn.setOnClickListener(this);

                mDescription = (JustifyTextView) findViewById(R.id.tvDetailViewDesciptionMain);
                mDescription.setText(null);
                mDescriptionExpand = (TextView) findViewById(R.id.tvDetailViewDesciptionExpand);
                mDescriptionExpand.setText(null);
                mDescriptionExpand.setVisibility(View.GONE);
                imgDivider = (ImageView) findViewById(R.id.imgDetailViewDivider);


                if (description != null) {
                    mDescription.setText(description.trim());
                } else {
                    mDescription.setText("");
                }

                mDescription.setMaxLines(this.maxLines);
                // The "321" tag marks the collapsed state that onClick tests before expanding.
                mDescription.setTag("321");

                // Final copy so the Runnable can read the limit, since the maxLines parameter is
                // reassigned above.
                final int maxLinesTamp = maxLines;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // show "read more" only once the laid-out text turns out to be truncated
                    mDescription.post(new Runnable() {

                        @Override
                        public void run() {
                            // post defers the check until after the current layout pass, so the
                            // line count reflects the real text. With a limit of 7, 9 lines show
                            // the button and 5 hide it. At exactly 7 lines, the button appears
                            // only if the last line is ellipsized.
                            if (mDescription.getLineCount() > maxLinesTamp) {
                                mReadMoreBtn.setVisibility(View.VISIBLE);
                            } else if (mDescription.getLineCount() < maxLinesTamp) {
                                mReadMoreBtn.setVisibility(View.INVISIBLE);
                            } else {
                                // getLayout can still be null, and then the button simply stays
                                // INVISIBLE.
                                Layout layout1 = mDescription.getLayout();
                                if (layout1 != null) {
                                    int lines = layout1.getLineCount();
                                    if (lines > 0) {
                                        int ellipsisCount = layout1.getEllipsisCount(lines - 1);
                                        if (ellipsisCount > 0) {
                                            mReadMoreBtn.setVisibility(View.VISIBLE);
                                        } else {
                                            mReadMoreBtn.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                            }
                        }
                    });
                } else {
                    // On releases before Honeycomb the line check is skipped and the button is
                    // always shown.
                    mReadMoreBtn.setVisibility(View.VISIBLE);
                }

            }catch(Exception e){
                throw new Exception(e);
            }
        }

        /**
         * Expand-text mode: the title is not hidden, no line limit is applied and the description
         * is not trimmed. The expand text starts GONE until read-more is tapped.
         */
        private void init(Context context, String title, String description, String descriptionExpand) throws Exception {
            LOG.debug("init with title: " + title + ", description: " + description +", descriptionExpand: "+descriptionExpand);

            isHaveExpandDescription = true;

            try {
                LayoutInflater.from(context).inflate(R.layout.detail_view, this, true);

                mTitle = (TextView) findViewById(R.id.tvDetailViewTitle);
                mTitle.setText(null);
                if (title != null) {
                    mTitle.setText(title);
                }
                mReadMoreBtn = (Button) findViewById(R.id.btnDetailViewReadMore);
                mReadMoreBtn.setVisibility(View.VISIBLE);
                mReadMoreBtn.setOnClickListener(this);

                mDescription = (JustifyTextView) findViewById(R.id.tvDetailViewDesciptionMain);
                mDescription.setText(null);
                mDescriptionExpand = (TextView) findViewById(R.id.tvDetailViewDesciptionExpand);
                mDescriptionExpand.setText(null);
                mDescriptionExpand.setVisibility(View.GONE);
                imgDivider = (ImageView) findViewById(R.id.imgDetailViewDivider);

                if (description != null) {
                    mDescription.setText(description);
                } else {
                    mDescription.setText("");
                }

                if (descriptionExpand != null) {
                    mDescriptionExpand.setText(descriptionExpand);
                } else {
                    mDescriptionExpand.setText("");
                    // Only a null expand text hides the button; an empty string leaves it visible.
                    mReadMoreBtn.setVisibility(View.INVISIBLE);
                }

                mDescription.setTag("321");

            }catch(Exception e){
                throw new Exception(e);
            }
        }

        /**
         * Needed after the line-limit constructor, which hides the title; the expand-text
         * constructor leaves it to the layout.
         */
        public void showTitle(){
            if (mTitle != null) {
                mTitle.setVisibility(View.VISIBLE);
            }
        }

        public void setTitlePadding(int left, int top, int right, int bottom) {
            if (mTitle != null){
                mTitle.setPadding(left, top, right, bottom);
            }
        }

        /**
         * Only makes the divider image visible; no margin is changed here.
         */
        public void expendMarginBottom() {
            imgDivider.setVisibility(View.VISIBLE);
        }

        /**
         * Line-limit mode: a "321" tag expands to 150 lines, switches the label to read_less and
         * sets the tag to "123", and the next tap restores maxLines and "321". Expand mode swaps
         * the expand text between GONE and VISIBLE; if it is INVISIBLE, neither branch runs.
         * Errors are logged.
         */
        @Override
        public void onClick(View v) {
            try {

                if(onClickDetailViewListner != null){
                    onClickDetailViewListner.onClickReadMore();
                }else{
                    if (!isHaveExpandDescription) {
                        if (mDescription.getTag().equals("321")) {
                            mDescription.setMaxLines(150);
                            mReadMoreBtn.setText(getResources().getString(R.string.read_less));
                            mDescription.setTag("123");
                        } else {
                            mDescription.setMaxLines(maxLines);
                            mReadMoreBtn.setText(getResources().getString(R.string.read_more_underline));
                            mDescription.setTag("321");
                        }
                    } else {
                        if (mDescriptionExpand.getVisibility() == View.VISIBLE) {
                            mDescriptionExpand.setVisibility(View.GONE);
                            mReadMoreBtn.setText(getResources().getString(R.string.read_more_underline));
                        } else if (mDescriptionExpand.getVisibility() == View.GONE) {
                            mDescriptionExpand.setVisibility(View.VISIBLE);
                            mReadMoreBtn.setText(getResources().getString(R.string.read_less));
                        }
                    }
                }


            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
    }

    /**
     * Callback that replaces DetailView's built-in read-more toggle when one is assigned.
     */
    public interface OnClickDetailViewListner{
        void onClickReadMore();
    }
}
