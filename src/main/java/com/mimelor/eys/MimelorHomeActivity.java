/*
 * Hosts the main screen: a ViewPager whose SectionsPagerAdapter is picked by a MenuType, with left
 * and right sliding menus that switch it. The launching intent carries the menu type:
 * fireHomeScreenIntent writes it and loadingFinished reads it back, falling back to OFFERS.
 * Left-menu clicks arrive through the LeftMenuView listener and right-menu clicks through a local
 * broadcast; both lead to onClickMenu and then initializeAdapter. On a fresh launch,
 * push-notification or URL-scheme extras open a detail screen on top. Two local receivers follow
 * the lifecycle: the right-menu one lives from onResume to onPause, the location-change one from
 * onStart to onStop.
 */
package com.mimelor.eys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.slidingmenu.lib.SlidingMenu;
import com.mimelor.SClientManager;
import com.mimelor.eys.Constants.MenuType;
import com.mimelor.eys.fragments.CouponDetailsFragment;
import com.mimelor.eys.fragments.EventDetailsFragment;
import com.mimelor.eys.fragments.LocationFragment;
import com.mimelor.eys.fragments.LocationSelectFragment;
import com.mimelor.eys.fragments.MerchantFragment;
import com.mimelor.eys.fragments.OfferDetailsFragment;
import com.mimelor.ibeacon.service.SBeaconService;
import com.mimelor.model.SCategory;
import com.mimelor.model.SLocation;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorHomeActivity extends MimelorHomeBaseActivity implements LeftMenuView.OnClickLeftMenuListner {
    private Logger LOG = LoggerFactory.getLogger("MimelorHomeActivity");
    /**
     * Action that mColorChangeBroadcastReceiver listens for while the activity is started.
     */
    public static final String LOCATION_CHANGE_RECEIVER_INTENT_NAME = "LOCATION_CHANGE_RECEIVER";


    /**
     * Builds the launch intent: the menu type goes in through attachTo, and the caller's extras
     * are merged after it. Because of CLEAR_TOP, an existing home activity in the task is reused
     * and the activities above it are closed.
     */
    static public void fireHomeScreenIntent(
            Activity parentActivity, MenuType menuType, Bundle argu)
    {
        Intent intent = new Intent(parentActivity, MimelorHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        menuType.attachTo(intent, null);
        if (argu != null)
        {
            intent.putExtras(argu);
        }
        parentActivity.startActivity(intent);
    }

    protected SectionsPagerAdapter mAdapter;
    protected ViewPager mViewPager;
    private boolean mRestoredFromState;
    /**
     * Static, so it holds whichever activity's sliding menu was seen by the most recent
     * initializeAdapter call.
     */
    public static SlidingMenu mSliding;


    public MimelorHomeActivity()
    {
        super(R.string.app_name);
    }

    public MimelorHomeActivity(int titleRes)
    {
        super(titleRes);
    }


    /**
     * NONE returns before anything happens, so the sliding menu stays open. Every other type
     * rebuilds or keeps the pager and then closes the menu. If initializeAdapter throws, the outer
     * catch logs it and the menu stays open.
     */
    public void onClickMenu (MenuType type, Object object) {
        LOG.info("On Click Menu");
        if (type == MenuType.NONE) return;
        try
        {

            if (type == MenuType.CATEGORIES)
            {
                SCategory c = null;
                try
                {
                    // A wrong object type throws ClassCastException, which is only logged. With c
                    // still null, the pager is left as is, but the menu still closes at
                    // showContent.
                    c = (SCategory) object;
                } catch (Exception e)
                {
                    Utils.printException(e, LOG);
                }

                if (c != null)
                {
                    Bundle b = new Bundle(1);
                    b.putInt("CATEGORY_ID", c.getId());

                    initializeAdapter(type, true, b);

                }
            }
            else if (type == MenuType.LOCATION)
            {
                SLocation l = null;
                try {
                    l = (SLocation) object;

                } catch (Exception e)
                {
                    Utils.printException(e, LOG);
                }
                if (l != null)
                {

                    // The chosen location is stored and broadcast before the pager is rebuilt, so
                    // the new LOCATION pages are built with the updated current location.
                    LocationSelectFragment.setCurrentLocationAndBroadcastIt(this, l.getId());

                    Bundle b = new Bundle(1);
                    b.putInt("LOCATION_ID", l.getId());
                    initializeAdapter(type, true, b);

                }
            }
            else if (type == MenuType.OFFERS)
            {
                Bundle b = null;
                // Only a non-empty String becomes a "search-text" extra; null, "" or any other
                // object give a forced rebuild with no extras, which shows the plain offers list.
                if (object != null
                        && object.getClass() == String.class) {
                    String s = (String)object;
                    if (s.length() > 0) {
                        b = new Bundle();
                        b.putString("search-text", s);
                    }
                }

                initializeAdapter(type, true, b);
            }
            else
            {

                // Not forced, so choosing the type that is already showing keeps the current
                // adapter. For example, tapping the current screen's entry again only closes the
                // menu.
                initializeAdapter(type, false, null);

            }
            getSlidingMenu().showContent();
        }
        catch (Exception e)
        {
            Utils.printException(e, LOG);
        }
    }

    /**
     * A new adapter is created on the first call, when the type differs from the current one, or
     * when forced is true; otherwise the extras are ignored. mViewPager must already be set by
     * loadingFinished. Any failure, including a null pager, is rethrown wrapped in a plain
     * Exception.
     */
    public void initializeAdapter(MenuType menuType, boolean forced, Bundle extras) throws Exception
    {
        LOG.info("Initialize Adapter");
        try
        {
            mSliding= this.getSlidingMenu();
            if(mSliding != null) {
                if (menuType == Constants.MenuType.STORE_FINDER) {
                    // The store finder screen turns off swipe-to-open on the content, so its own
                    // swipe gestures are not taken by the menus. Every other type turns margin
                    // swipes back on.
                    mSliding.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                } else {
                    mSliding.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                }
            }
            if (mAdapter != null)
            {
                if (mAdapter.getMenuType() != menuType
                        || forced)
                {
                    mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
                    mViewPager.setAdapter(mAdapter);
                }
            }
            else
            {
                mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), menuType, extras);
                mViewPager.setAdapter(mAdapter);
            }

        }
        catch (Exception e)
        {

            throw new Exception(e);
        }
    }

    /**
     * Initialize location
     */
    private void initLocation() {
        // initialize location if have only one mall
        if (!Utils.isHaveMultipleMalls(this)
                && Utils.getListLocations(this) != null
                && Utils.getListLocations(this).size() > 0) {
            // Only runs for a single-mall setup: the first listed location becomes current without
            // asking the user. With multiple malls, or an empty or null list, nothing is set.
            LocationSelectFragment.setCurrentLocation(this, ((SLocation) Utils.getListLocations(this).get(0)).getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        LOG.info("On Create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mimelor_home);
        // This is recorded before loadingFinished runs, because loadingFinished uses it to skip
        // the deep-link handling when the activity is recreated from saved state, for example
        // after rotation, so the detail screen is not opened a second time.
        mRestoredFromState = savedInstanceState != null;
        this.loadingFinished(true);


    }

    @Override
    protected void loadingFinished(Boolean finished) {
        LOG.debug("Loading Finished . . . . . .yes ");
        try {

            mViewPager = (ViewPager)findViewById(R.id.pager);

            // The menu type that fireHomeScreenIntent attached; a launch without one gives NONE
            // and so the offers screen.
            Constants.MenuType menuType = MenuType.detachFrom(this.getIntent(), null);

            if (menuType == MenuType.NONE) {
                menuType = MenuType.OFFERS;
            }

            if (this.getIntent() != null && this.getIntent().getExtras() != null) {
                // The whole extras bundle, menu-type entry included, goes to the adapter. Forcing
                // makes sure a relaunch with new extras rebuilds the pages.
                initializeAdapter(menuType, true, this.getIntent().getExtras());
            } else
                initializeAdapter(menuType, true, null);

            mLeftMenuView.setMenuClickListner(this);

            if (!mRestoredFromState && getIntent() != null && getIntent().getExtras() != null) {
                String notiType = getIntent().getExtras().getString("PUSH_NOTIFICATION_TYPE");
                String notiIdStr = getIntent().getExtras().getString("PUSH_NOTIFICATION_ID");
                Integer notiId = null;
                try {
                    // A missing id gives parseInt(null), which throws NumberFormatException; it is
                    // logged and the id stays null, so that source is skipped below.
                    notiId = Integer.parseInt(notiIdStr);
                }catch (Exception e){
                    Utils.printException(e, LOG);
                }
                String urlScheemType = getIntent().getExtras().getString("INTENT_PARAM_URL_SCHEEM_TYPE");
                String urlScheemIdStr = getIntent().getExtras().getString("INTENT_PARAM_URL_SCHEEM_ID");
                Integer urlScheemId = null;
                try {
                    urlScheemId = Integer.parseInt(urlScheemIdStr);
                }catch (Exception e){
                    Utils.printException(e, LOG);
                }


                // The push-notification extras win. The URL-scheme extras are read only when no
                // push type and valid push id are both present. Each target opens only if
                // SClientManager finds the item; unknown types do nothing.
                if (notiId !=null && notiType != null) {
                    if (notiType.equals("PUSH_NOTIFICATION_TYPE_EC")) {
                        if (SClientManager.getInstance().getEventCampaignById(this, notiId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("EVENT_ID", notiId);
                            // Only push-opened screens carry the alert tracking flag; URL-scheme
                            // screens below are opened without it.
                            bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
                            LOG.debug("notiType = PUSH_NOTIFICATION_TYPE_EC");
                            MimelorFragmentActivity.fireFragmentIntent(
                                    this, EventDetailsFragment.class, bundle);
                        }
                    } else if (notiType.equals("PUSH_NOTIFICATION_TYPE_C")) {
                        if (SClientManager.getInstance().getCampaignById(this, notiId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("CAMPAIGN_ID", notiId);
                            bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
                            MimelorFragmentActivity.fireFragmentIntent(
                                    this, OfferDetailsFragment.class, bundle);
                        }
                    } else if (notiType.equals("INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON")) {
                        if (SClientManager.getInstance().getCouponById(this, notiId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("COUPON_ID", notiId);
                            bundle.putBoolean("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT", true);
                            MimelorFragmentActivity.fireFragmentIntent(
                                    this, CouponDetailsFragment.class, bundle);
                        }
                    }
                }
                else if(urlScheemType!=null && urlScheemId!=null){
                    if(urlScheemType.equals("EventID")){
                        if (SClientManager.getInstance().getEventCampaignById(this, urlScheemId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("EVENT_ID", urlScheemId);
                            MimelorFragmentActivity.fireFragmentIntent(
                                    this, EventDetailsFragment.class, bundle);
                        }
                    }else if (urlScheemType.equals("CampaignID")) {
                        if (SClientManager.getInstance().getCampaignById(this, urlScheemId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("CAMPAIGN_ID", urlScheemId);
                            MimelorFragmentActivity.fireFragmentIntent(
                                    this, OfferDetailsFragment.class, bundle);
                        }
                    }else if(urlScheemType.equals("MerchantID")){
                        if (SClientManager.getInstance().getMerchantById(this, urlScheemId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("MERCHANT_ID", urlScheemId);
                            MimelorFragmentActivity.fireFragmentIntent(this, MerchantFragment.class, bundle);
                        }
                    }else if(urlScheemType.equals("LocationID")){
                        if (SClientManager.getInstance().getLocationById(this, urlScheemId) != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("LOCATION_ID", urlScheemId);
                            MimelorFragmentActivity.fireFragmentIntent(this, LocationFragment.class, bundle);
                        }
                    }
                }
            }
            // Inside the try, so an earlier exception in this method skips the first-launch
            // sign-in prompt.
            Utils.showSignInIfFirstLunch(this);
        }catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected void loadingStarted() {
    }

    @Override
    public void onResume()
    {
        LOG.info("On resume");
        try
        {
            // Registered here and removed in onPause, so right-menu clicks are handled only while
            // this activity is in the foreground.
            IntentFilter intentFilter = new IntentFilter("OnClickRightMenuListner");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mOnClickRightMenu, intentFilter);
            // The default location is set before onChangeLocation, so the action bar is styled for
            // it.
            initLocation();
            onChangeLocation();

        }
        catch (Exception e)
        {
            Utils.printException(e, LOG);
        }
        // Called outside the try, so the superclass resume still runs when registration or the
        // location setup fails.
        super.onResume();

    }

    @Override
    public void onPause()
    {
        LOG.info("On Pause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mOnClickRightMenu);
        super.onPause();
    }

    @Override
    public void onClickLeftMenu (Constants.MenuType type, Object object)
    {
        // Clearing the other menu's selection keeps at most one menu showing a highlighted entry.
        if (mRightMenuView != null) mRightMenuView.clearSelection();
        onClickMenu(type, object);
    }

    private BroadcastReceiver mOnClickRightMenu = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try
            {
                if(mLeftMenuView != null)
                {
                    mLeftMenuView.clearSelection();
                }
                // The menu type is read with the "RM" key. A broadcast without a type gives NONE,
                // which opens or closes the sliding menu instead of switching screens.
                Constants.MenuType type = Constants.MenuType.detachFrom(intent, "RM");

                Log.d("HomeActivity", "onclick right menu with type: " + type);
                if (type != MenuType.NONE) {
                    onClickMenu(type, null);
                } else {
                    toggle();
                }
            }
            catch (Exception e)
            {
                Utils.printException(e, LOG);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only updates the action bar background. It runs on each resume and on each location-change
     * broadcast, and a failure is logged without stopping the caller.
     */
    void onChangeLocation() {
        LOG.info("On Change Location");
        try {
            Utils.updateActionBarBackground(this, this.getSupportActionBar());
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }


    }
    @Override
    public File getCacheDir() {
        // use the application context's cache directory
        return getApplicationContext().getCacheDir();
    }

    /**
     * Refreshes the action bar when a LOCATION_CHANGE_RECEIVER_INTENT_NAME broadcast arrives; it
     * is registered in onStart and removed in onStop.
     */
    private BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.info("Color change broardcast on receive");
            onChangeLocation();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mColorChangeBroadcastReceiver,
                new IntentFilter(LOCATION_CHANGE_RECEIVER_INTENT_NAME));

        TrackingUtils.trackActivityStart(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mColorChangeBroadcastReceiver);

        TrackingUtils.trackActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        System.out.println("on destroy");
        // A restart of the beacon service is scheduled each time the home activity is destroyed.
        SBeaconService.scheduleRestartBeaconService(this);
        super.onDestroy();
    }
}
