/*
 * Shows a settings screen with four notification checkboxes and a list of followed outlets, and
 * sends the user's changes to the server. Each checkbox mirrors a stored preference. Tapping one
 * flips it and sends a one-entry preference update, and when the reply arrives its listener
 * redraws all four boxes from stored preferences and shows a dialog. The follow list is fetched in
 * the background only if the cache is empty. populateFollowList then resolves names, sorts them
 * and builds one row per outlet follow on a worker thread, posting each row to the UI thread.
 * Tapping a row or the unfollow-all button sends unfollow requests whose listener rebuilds the
 * list; onClick refuses new taps while either task reference is set, and onDestroy cancels pending
 * tasks.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.TypefacePlus;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every clickable control on the screen, the follow rows built at runtime included, uses this
 * fragment as its click listener, and onClick tells them apart by object identity or by tag.
 */
public class SettingsFragment extends MimelorFragment implements View.OnClickListener {
    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Both listeners are created in initializeView and are reused for every request of their kind.
     */
    private SRequest.AsyncTaskListner mUnFollowTaskListner;
    private SRequest.AsyncTaskListner mUpdatePreferenceTaskListner;
    /**
     * Each task reference is non-null only while its request is in flight. onClick reads the pair
     * as a busy flag, and the listeners and onDestroy set it back to null.
     */
    private SRequest.AsyncTask        mUnFollowTask;
    private SRequest.AsyncTask        mUpdatePreferenceTask;

    private ViewGroup   mFollowContainer;
    private Button      mUnFollowAllBtn;
    private CheckedTextView mGeneralCheckBox;
    private CheckedTextView mEmailCheckBox;
    private CheckedTextView mFeatureCheckBox;
    private CheckedTextView mCouponExpiryCheckBox;

    public SettingsFragment() {
        super(R.layout.settings);
    }

    @Override
    protected void initializeView() {
        // A failure while painting the root background is logged and swallowed, so the lookups and
        // listener wiring below still run.
        try{getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));}catch (Exception e){Utils.printException(e, LOG);}

        mGeneralCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxGeneralAlerts);
        mEmailCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxEmailNotification);
        mFeatureCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxFeatureAlerts);
        mCouponExpiryCheckBox = (CheckedTextView) getView().findViewById(R.id.checkBoxCouponExpiryAlerts);

        mFollowContainer = (ViewGroup) getView().findViewById(R.id.followContainer);
        mUnFollowAllBtn  = (Button) getView().findViewById(R.id.unFollowAllBtn);
        // The button and all four checkboxes share one handler, so onClick must compare the tapped
        // view against these fields.
        mUnFollowAllBtn.setOnClickListener(this);

        mGeneralCheckBox.setOnClickListener(this);
        mEmailCheckBox.setOnClickListener(this);
        mFeatureCheckBox.setOnClickListener(this);
        mCouponExpiryCheckBox.setOnClickListener(this);

        // The unfollow listener rebuilds the follow list from the client data manager whatever the
        // response holds. Success or failure shows no dialog here.
        mUnFollowTaskListner = new SRequest.AsyncTaskListner() {
            @Override
            public void onStartRequest() {
                showLoadingView();
            }

            @Override
            public void onCompleteRequest(SRequest.Response response) {
                // Clearing the task reference lets onClick accept taps again.
                mUnFollowTask = null;
                hideLoadingView();
                populateFollowList();
            }
        };

        mUpdatePreferenceTaskListner = new SRequest.AsyncTaskListner() {
            @Override
            public void onStartRequest() {
                showLoadingView();
            }

            @Override
            public void onCompleteRequest(SRequest.Response response) {
                // Clearing the reference re-enables clicks. After each reply each checkbox is redrawn
                // from the stored preferences rather than from the local toggle made in onClick.
                mUpdatePreferenceTask = null;
                hideLoadingView();
                // Each box's selected state and tick drawable are set together because onClick
                // reads isSelected to decide the value it sends next.
                if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.GENERAL_ALERT)) {
                    mGeneralCheckBox.setSelected(true);
                    mGeneralCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
                }
                else {
                    mGeneralCheckBox.setSelected(false);
                    mGeneralCheckBox.setCheckMarkDrawable(R.color.transparent);
                }

                if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.CLIENT_NOTIFICATION)) {
                    mEmailCheckBox.setSelected(true);
                    mEmailCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
                }
                else {
                    mEmailCheckBox.setSelected(false);
                    mEmailCheckBox.setCheckMarkDrawable(R.color.transparent);
                }

                if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.FEATURED_ALERT)) {
                    mFeatureCheckBox.setSelected(true);
                    mFeatureCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
                }
                else {
                    mFeatureCheckBox.setSelected(false);
                    mFeatureCheckBox.setCheckMarkDrawable(R.color.transparent);
                }

                if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
                    mCouponExpiryCheckBox.setSelected(true);
                    mCouponExpiryCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
                }
                else {
                    mCouponExpiryCheckBox.setSelected(false);
                    mCouponExpiryCheckBox.setCheckMarkDrawable(R.color.transparent);
                }
                // The success dialog needs both a non-null response and its success flag. Any
                // other outcome, a null response included, goes to the response-based alert
                // overload.
                if(response != null && response.success) {
                    Utils.showAlertDialog(false, getActivity(), null, Constants.Defaults.MSG_PREFERENCE_SETTING_UPDATED.getValue(getActivity()), null);
                }
                else {
                    Utils.showAlertDialog(getActivity(), response);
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
        try {
            // The server is asked for follows only when the cached list is null or empty. A
            // non-empty cache is reused as is, and any exception is logged rather than thrown.
            if(getClientDataManager().getFollowList(getActivity()) == null || getClientDataManager().getFollowList(getActivity()).size() == 0)
                getClientDataManager().updateUserFollow(getActivity());
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected void loadView() {
        setTitle("Settings");
        // Builds the checkbox states and the follow rows from whatever the background load left in
        // the client data manager.
        populateFollowList();
    }

    @Override
    protected boolean shouldUpdateContent() {
        // The content is never updated in place, so updateContentInBackground and refreshView do
        // nothing.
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
     * Rebuilds the whole screen state from the client data manager. Existing rows are removed
     * first, so the unfollow listener can call this again without duplicating rows. The checkboxes
     * are synced, then the method either starts the worker thread or shows the not-following
     * message.
     */
    private void populateFollowList() {
        mFollowContainer.removeAllViews();
        if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.GENERAL_ALERT)) {
            mGeneralCheckBox.setSelected(true);
            mGeneralCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
        }
        else {
            mGeneralCheckBox.setSelected(false);
            mGeneralCheckBox.setCheckMarkDrawable(R.color.transparent);
        }

        if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.CLIENT_NOTIFICATION)) {
            mEmailCheckBox.setSelected(true);
            mEmailCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
        }
        else {
            mEmailCheckBox.setSelected(false);
            mEmailCheckBox.setCheckMarkDrawable(R.color.transparent);
        }

        if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.FEATURED_ALERT)) {
            mFeatureCheckBox.setSelected(true);
            mFeatureCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
        }
        else {
            mFeatureCheckBox.setSelected(false);
            mFeatureCheckBox.setCheckMarkDrawable(R.color.transparent);
        }

        if(getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
            mCouponExpiryCheckBox.setSelected(true);
            mCouponExpiryCheckBox.setCheckMarkDrawable(R.drawable.n_tick);
        }
        else {
            mCouponExpiryCheckBox.setSelected(false);
            mCouponExpiryCheckBox.setCheckMarkDrawable(R.color.transparent);
        }

        // The worker thread captures this list as it stands now, so later changes to the cache do
        // not affect this pass.
        final List<SFollow> lstFollows = getClientDataManager().getFollowList(getActivity());
        if(lstFollows != null && lstFollows.size() != 0) {
            TextView tv = (TextView) getView().findViewById(R.id.descTextView);
            tv.setVisibility(View.GONE);
            // The settings area stays hidden behind the loading view until the rows are built.
            getView().findViewById(R.id.rlSettingsContainer).setVisibility(View.GONE);
            showLoadingView();

            // The pixel sizes are computed here, before the thread starts, and are captured as
            // finals by the rows it builds.
            final int _10dp = Utils.convertDpToPixel(10, getActivity()), _40dp = Utils.convertDpToPixel(40, getActivity());
            final int count = lstFollows.size();
            mUnFollowAllBtn.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
            // Name lookups, sorting and row construction run on a new thread. Only addView and the
            // final visibility change are posted to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<SFollowName> lstFollowName = new ArrayList<SFollowName>();
                    if(count > 0) {
                        for(SFollow follow : lstFollows) {
                            // A follow whose name resolves to null or empty is dropped here and
                            // never gets a row.
                            String name = getFollowItemName(follow.getType(), follow.getObjectId());
                            if(TextUtils.isEmpty(name) == false) {
                                SFollowName followName = new SFollowName(follow, name);
                                lstFollowName.add(followName);
                            }
                        }
                        // Names are compared case-insensitively first, and ties fall back to
                        // case-sensitive order so equal-ignoring-case names sort the same way
                        // every time. For example "apple" comes before "Bar". "Apple" and "apple"
                        // tie at first, then 'A' (65) sorts before 'a' (97), so "Apple" comes
                        // first.
                        Collections.sort(lstFollowName, new Comparator<SFollowName>() {
                            public int compare(SFollowName o1, SFollowName o2) {
                                int res = String.CASE_INSENSITIVE_ORDER.compare(o1.mMerchatName, o2.mMerchatName);
                                if (res == 0) {
                                    res = o1.mMerchatName.compareTo(o2.mMerchatName);
                                }
                                return res;
                            }
                        });
                    }
                    for(int index = 0; index < lstFollowName.size(); index++) {
                        // The activity is rechecked on every row. If the fragment has been
                        // detached, run returns at once, and the final step that reveals the
                        // container and hides the spinner is skipped as well.
                        Activity activity = getActivity();
                        if(activity == null) {
                            return;
                        }
                        LinearLayout.LayoutParams layoutParams;
                        final CheckedTextView ctextView;
                        SFollowName followName = lstFollowName.get(index);
                        SFollow follow = followName.mFollow;
                        // Only OUTLET follows become rows. Other types are resolved and sorted
                        // above but skipped here, and so are outlets with a null status.
                        if(follow.getType() == SFollow.Type.OUTLET) {
                            String name = followName.mMerchatName;
                            if(name != null) {
                                SFollow.Status followStatus = follow.getStatus();
                                if(followStatus != null) {
                                    // Only FOLLOW status shows a tick. Any other non-null status
                                    // gives an unticked row.
                                    boolean isFollowing = (followStatus == SFollow.Status.FOLLOW);

                                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _40dp);
                                    // The 1dp bottom margin leaves a thin gap between rows,
                                    // through which the container background shows.
                                    layoutParams.setMargins(0, 0, 0, Utils.convertDpToPixel(1, getActivity()));

                                    ctextView = new CheckedTextView(getActivity());
                                    ctextView.setLayoutParams(layoutParams);
                                    ctextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                    ctextView.setBackgroundResource(R.color.text_field_background_color);
                                    ctextView.setPadding(_10dp, 0, _10dp, 0);
                                    ctextView.setOnClickListener(SettingsFragment.this);
                                    ctextView.setTextColor(getResources().getColor(R.color.text_default_color));
                                    ctextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_default_font_size));
                                    ctextView.setText(name);
                                    ctextView.setTypeface(TypefacePlus.getTypeface(getActivity(), getResources().getString(R.string.app_font_regular)));
                                    // The tag carries the SFollow, and onClick uses it both to
                                    // recognise a follow row and to build its unfollow request.
                                    ctextView.setTag(follow);
                                    if(isFollowing) {
                                        ctextView.setCheckMarkDrawable(R.drawable.n_tick);
                                        ctextView.setSelected(true);
                                    }
                                    else {
                                        ctextView.setCheckMarkDrawable(R.color.transparent);
                                        ctextView.setSelected(false);
                                    }

                                    // ctextView is final so that this runnable can capture it.
                                    // Rows are posted in list order, so they appear in sorted
                                    // order.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mFollowContainer.addView(ctextView);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Rows are posted in index order, so the container is shown and the spinner
                    // hidden once every row is in place.
                    Activity activity = getActivity();
                    // If the fragment is detached by now, nothing is posted and the container
                    // stays hidden.
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getView().findViewById(R.id.rlSettingsContainer).setVisibility(View.VISIBLE);
                                hideLoadingView();
                            }
                        });
                    }
                }
            }).start();
        }
        else {
            // With no follows, the unfollow-all button is hidden and the description view shows
            // the not-following message in place of rows.
            mUnFollowAllBtn.setVisibility(View.GONE);
            TextView tv = (TextView) getView().findViewById(R.id.descTextView);
            if(tv != null) {
                tv.setText(Constants.Defaults.NOT_FOLLOWING_MSG.getValue(getActivity()));
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the display name for a follow, or null when the type or id is null, the type matches
     * no branch, the outlet is missing, or any lookup throws. A thrown exception is logged, then
     * null is returned. Only the outlet result is null-checked, so a missing object of another
     * type raises an exception that is caught below.
     */
    String getFollowItemName(SFollow.Type type, Integer followId) {
        String name = null;
        try {
            if(type != null && followId != null) {
                if(type == SFollow.Type.OUTLET) {
                    SOutlet o = getClientDataManager().getOutletById(getActivity(), followId);
                    if(o != null) {
                        name = o.getName();
                    }
                }
                else if(type == SFollow.Type.EVENT_CAMPAIGN) {
                    name = getClientDataManager().getEventCampaignById(getActivity(), followId).getName();
                }
                else if(type == SFollow.Type.ORGANISER) {
                    name = getClientDataManager().getOrganiserById(getActivity(), followId).getName();
                }
                else if(type == SFollow.Type.VENUE) {
                    name = getClientDataManager().getVenueById(getActivity(), followId).getName();
                }
                else if(type == SFollow.Type.MERCHANT) {
                    name = getClientDataManager().getMerchantById(getActivity(), followId).getName();
                }
                else if(type == SFollow.Type.LOCATION) {
                    name = ((SLocation) getClientDataManager().getAllLocations(getActivity()).get(0)).getName();
                }
            }
        }
        catch (Exception e) {
            Utils.printException(e, LOG);
        }
        return name;
    }

    /**
     * Pairs each follow with its resolved name, so the comparator and the row builder do not
     * repeat the lookups.
     */
    private class SFollowName {
        public SFollow mFollow;
        public String  mMerchatName;

        public SFollowName(SFollow follow, String merchantName) {
            this.mFollow       = follow;
            this.mMerchatName  = merchantName;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap is ignored completely, with no visual flip, while either request is in flight, so
        // at most one request is outstanding at a time.
        if(mUnFollowTask == null && mUpdatePreferenceTask == null) {
            if(v == mUnFollowAllBtn) {
                ArrayList<SFollow> follows = getClientDataManager().getFollowList(getActivity());
                // An empty or null cache sends nothing and leaves the task reference null.
                if(follows == null || follows.size() == 0)
                    return;
                // New SFollow objects are built from the cached ones, and UNFOLLOW is set only on
                // these new objects before all of them go out in one request.
                ArrayList<SFollow> l = new ArrayList<SFollow>(follows.size());
                for (SFollow f : follows) {
                    SFollow unfollow = new SFollow(f);
                    unfollow.setStatus(SFollow.Status.UNFOLLOW);
                    l.add(unfollow);
                }
                mUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l, mUnFollowTaskListner);
            }
            else {
                // The box flips at once, before the request is sent. The listener redraws it from
                // stored preferences after the reply.
                CheckedTextView c = (CheckedTextView) v;
                if(c.isSelected()) {
                    c.setSelected(false);
                    c.setCheckMarkDrawable(R.color.transparent);
                }
                else {
                    c.setSelected(true);
                    c.setCheckMarkDrawable(R.drawable.n_tick);
                }

                if(v == mGeneralCheckBox) {
                    HashMap<SUser.Preference, SUser.PreferenceStatus> pref = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
                    // Each preference request carries a list holding one map with a single entry,
                    // the preference that was tapped.
                    pref.put(SUser.Preference.GENERAL_ALERT, c.isSelected() ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);
                    ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> prefs = new ArrayList<HashMap<SUser.Preference,SUser.PreferenceStatus>>();
                    prefs.add(pref);
                    mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
                }
                else if(v == mEmailCheckBox) {
                    HashMap<SUser.Preference, SUser.PreferenceStatus> pref = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
                    // The email box sends EMAIL when ticked, not ENABLE. Unticked it sends DISABLE
                    // like the others.
                    pref.put(SUser.Preference.CLIENT_NOTIFICATION, c.isSelected() ? SUser.PreferenceStatus.EMAIL : SUser.PreferenceStatus.DISABLE);
                    ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> prefs = new ArrayList<HashMap<SUser.Preference,SUser.PreferenceStatus>>();
                    prefs.add(pref);
                    mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
                }
                else if(v == mFeatureCheckBox) {
                    HashMap<SUser.Preference, SUser.PreferenceStatus> pref = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
                    pref.put(SUser.Preference.FEATURED_ALERT, c.isSelected() ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);
                    ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> prefs = new ArrayList<HashMap<SUser.Preference,SUser.PreferenceStatus>>();
                    prefs.add(pref);
                    mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
                }
                else if(v == mCouponExpiryCheckBox) {
                    HashMap<SUser.Preference, SUser.PreferenceStatus> pref = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
                    pref.put(SUser.Preference.COUPON_EXPIRY, c.isSelected() ? SUser.PreferenceStatus.ENABLE : SUser.PreferenceStatus.DISABLE);
                    ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> prefs = new ArrayList<HashMap<SUser.Preference,SUser.PreferenceStatus>>();
                    prefs.add(pref);
                    mUpdatePreferenceTask = getClientDataManager().requestUpdateUserPreference(getActivity(), prefs, mUpdatePreferenceTaskListner);
                }
                else if(v instanceof CheckedTextView && (c.getTag() instanceof SFollow)) {
                    ArrayList<SFollow> l = new ArrayList<SFollow>(1);
                    SFollow f = new SFollow((SFollow) c.getTag());
                    f.setStatus(SFollow.Status.UNFOLLOW);
                    l.add(f);
                    mUnFollowTask = getClientDataManager().requestSetUserFollows(getActivity(), l, mUnFollowTaskListner);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending tasks are cancelled with interruption allowed, and their references are cleared
        // before the base class tears down.
        if(mUnFollowTask != null) {
            mUnFollowTask.cancel(true);
            mUnFollowTask = null;
        }
        if(mUpdatePreferenceTask != null) {
            mUpdatePreferenceTask.cancel(true);
            mUpdatePreferenceTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A tracking failure is logged and does not stop the screen from starting.
            TrackingUtils.trackViewName(getActivity(), "Settings screen");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }
}
