/*
 * Shows a list of sort choices for a rewards or events listing and returns the chosen one to the
 * caller. init reads the launching intent's extras to pick the page type, finds the list view and
 * calls reloadAdapter. reloadAdapter fills the list from SortCriteria display names in a
 * page-specific order and bolds the selected row. A tap stores the position in static state shared
 * by all instances. When the intent carries INTENT_PARAM_CLOSE_AFTER_RESULT, the tap also returns
 * the chosen name with RESULT_OK and finishes the activity.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.eys.R;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("InflateParams")
public class SortFilterSelectFramgent extends Fragment implements
        AdapterView.OnItemClickListener {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    private ListView mListView;

    private CampaignTypeAdapter mCampaignTypeAdapter;

    /**
     * Static, so the last chosen row carries over to later instances until setOpenFirstTime resets
     * it; -1 means no choice yet and highlights row 0.
     */
    private static int mSelectedType = -1;
    private static boolean isOpenForTheFirstTime;

    public static final String SELECTED_SORT_NAME_PARAMS_BACK = "RewardsSortSelectFragment:SelectedSortNameBack";
    public static int REWARDS_SORT_SELECT_REQUEST_CODE = 1116;

    /**
     * Display names double as the values returned to the caller, because toString fills both the
     * list rows and the result extra.
     */
    public static enum SortCriteria {
        NEWEST_TO_OLDEST("Date: Newest to Oldest"), OLDEST_TO_NEWEST(
                "Date: Oldest to Newest"), LOWEST_TO_HIGHEST(
                "Points: Lowest to Highest"), HIGHEST_TO_LOWEST(
                "Points: Highest to Lowest");

        private String mDisplayName;

        SortCriteria(String displayName) {
            mDisplayName = displayName;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        @Override
        public String toString() {

            return mDisplayName;
        }
    }

    public static void setOpenFirstTime() {
        isOpenForTheFirstTime = true;
        mSelectedType = -1;
    }

    public static enum PageType {
        REWARDS_LIST, EVENTS_LIST
    }

    /**
     * Stays REWARDS_LIST when neither caller key is in the extras.
     */
    private PageType mPageCalled = PageType.REWARDS_LIST;

    /**
     * Looks up the list inside getView(), so it can only run once the view exists. Any failure is
     * wrapped and rethrown for onActivityCreated to log.
     */
    private void init() throws Exception {
        LOG.info("init");

        try {

            Bundle arguments = getActivity().getIntent().getExtras();
            if (arguments != null) {

                if (arguments
                        .containsKey("RewardsListingFragment:CallSortFilter")) {

                    mPageCalled = PageType.REWARDS_LIST;
                } else if (arguments
                        .containsKey("EventsListing:ShowSortFilter")) {

                    mPageCalled = PageType.EVENTS_LIST;
                }
            }

            mListView = (ListView) getView()
                    .findViewById(R.id.locationsListView);
            reloadAdapter();
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    private List<String> lstTypes;

    /**
     * Rebuilds the list for the current page. Rewards show points low-to-high, points high-to-low,
     * then newest first; events show newest first, then oldest first. Entries are chosen by
     * declaration order in SortCriteria, so reordering the enum changes these lists. Nothing
     * happens before mListView is set.
     */
    private void reloadAdapter() throws Exception {
        LOG.info("reload Adapter");
        mCampaignTypeAdapter = null;

        try {
            if (mListView != null) {
                lstTypes = new ArrayList<String>(3);
                if (mPageCalled == PageType.REWARDS_LIST) {
                    lstTypes.add(SortCriteria.values()[2].toString());
                    lstTypes.add(SortCriteria.values()[3].toString());
                    lstTypes.add(SortCriteria.values()[0].toString());
                } else if (mPageCalled == PageType.EVENTS_LIST) {
                    lstTypes.add(SortCriteria.values()[0].toString());
                    lstTypes.add(SortCriteria.values()[1].toString());
                }

                mCampaignTypeAdapter = new CampaignTypeAdapter(getActivity(),
                        R.layout.location_cell_view, R.id.locationCellTextView,
                        lstTypes);
                mListView.setAdapter(mCampaignTypeAdapter);

                mListView.setOnItemClickListener(this);
                // A remembered choice is reapplied: picking row 1 on rewards leaves mSelectedType
                // at 1, so reopening bolds "Points: Lowest to Highest"... corrected: reopening
                // bolds "Points: Highest to Lowest".
                if (mSelectedType > -1) {
                    mCampaignTypeAdapter.setSelectedIndex(mSelectedType);
                } else {
                    mCampaignTypeAdapter.setSelectedIndex(0);
                }

            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOG.info("onCreateView");
        // Inflated without a parent, so the root's layout params are not resolved against a
        // container; the InflateParams suppression covers this call.
        View v = inflater
                .inflate(R.layout.location_select_fragment, null, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOG.info("onActivityCreated");

        try {

            // init runs before the superclass call; errors are logged and leave the list unfilled.
            init();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOG.info("onSaveInstanceState");

        super.onSaveInstanceState(outState);

    }

    /**
     * Position 0 and out-of-range positions store index 0; any other position is stored as is. For
     * example, tapping row 2 on rewards stores 2 and returns "Date: Newest to Oldest".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        isOpenForTheFirstTime = false;
        mCampaignTypeAdapter.setSelectedIndex(position);
        if (position == 0 || position > lstTypes.size() || position < 0) {
            mSelectedType = 0;
        } else {
            mSelectedType = position;
        }

        // Without the close flag the choice is only highlighted and remembered, and the activity
        // stays open.
        if (getActivity().getIntent().getExtras() != null) {

            if (getActivity().getIntent().getExtras()
                    .containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
                if (position == 0 || position > lstTypes.size()
                        || position < 0) {
                    mSelectedType = 0;
                } else {
                    mSelectedType = position;
                }
                String result = lstTypes.get(mSelectedType);
                Intent i = getActivity().getIntent();
                i.putExtra(SELECTED_SORT_NAME_PARAMS_BACK, result);
                getActivity().setResult(Activity.RESULT_OK, i);

                getActivity().finish();
            }
        }

    }

    /**
     * Renders each row with a transparent background and white text, bold only at selectedIndex;
     * setSelectedIndex calls notifyDataSetChanged so visible rows redraw.
     */
    class CampaignTypeAdapter extends ArrayAdapter<String> {
        Logger LOG = LoggerFactory.getLogger(getClass());
        public CampaignTypeAdapter(Context context, int resource,
                int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);

        }

        private int selectedIndex = -1;

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            
            view.setBackgroundColor(getResources().getColor(R.color.transparent));
            
            if(view instanceof TextView){
                TextView tv = (TextView) view;
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
            }
            
            return view;
        }
    }

    /**
     * On receipt the list is rebuilt for the current page with the remembered selection;
     * exceptions are logged.
     */
    private BroadcastReceiver mReloadMerchantsMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LOG.info("reloadMerchant menu on receive");
            try {
                reloadAdapter();

            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
    };

    @Override
    public void onDestroy() {

        // Removes the receiver from the local broadcast manager before the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mReloadMerchantsMenuReceiver);
        mReloadMerchantsMenuReceiver = null;
        super.onDestroy();
    }
}
