/*
 * Shows a pickable list of categories, headed by a fixed "All Categories" row, and can hand the
 * picked category id back to the launching activity. onActivityCreated runs init, which copies the
 * activity intent's extras into fields and then calls reloadAdapter. reloadAdapter loads
 * categories from SClientManager and, for the offer or reward lists, narrows them to the
 * categories of campaigns of one type. It then sorts them by name and fills FilterItemAdapter,
 * bolding the row that matches the incoming category id. onItemClick moves the bold row and, when
 * asked to close after a result, returns CATEGORY_ID with RESULT_OK and finishes.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategorySelectFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Each instance gets its own logger, named after its runtime class.
     */
    private Logger LOG    = LoggerFactory.getLogger(getClass());

    private ListView mListView;
    private FilterItemAdapter mAdapter;
    private boolean isCallFromOfferList = false;
    private boolean isCallFromRewardsList = false;
    private ArrayList<SCategory> mCategories;
    private boolean isActiveCategories;
    private Integer locationId;
    private Integer merchantId;
    private Integer selectedCategoryId;
    /**
     * Static, so it is shared by every instance: setOpenFirstTime sets it and any item click
     * clears it.
     */
    private static boolean isOpenForTheFirstTime = false;


    /**
     * Public static request code; this class never reads it itself.
     */
    public static int CATEGORY_SELECT_REQUEST_CODE = 1113;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.info("onCreateView");

        // The view is inflated without a parent, and the fragment framework attaches the returned
        // view.
        return inflater.inflate(R.layout.location_select_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOG.info("onActivityCreated");

        try {
            // init needs getView(), which exists only after onCreateView. Its failures are logged
            // and not rethrown, so the screen can stay empty without crashing.
            init();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void init() throws Exception {
        LOG.info("init");

        try {

            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_SHOW_TITLE")) {
                MimelorActivity activity = (MimelorActivity) getActivity();
            }

            // Each extra is read the same way: reset the field to its default, then override it
            // only when the key is present. Without the reset, a value from a previous init would
            // survive.
            isActiveCategories = false;
            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_ACTIVE_CATEGORIES")) {
               // The key is known to be present here, so the default of true applies only if the
               // stored value is not a boolean.
               isActiveCategories = getActivity().getIntent().getBooleanExtra("INTENT_PARAM_ACTIVE_CATEGORIES", true);
            }

            // Zero means no location filter: reloadAdapter then loads categories for every
            // location.
            locationId = 0;
            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("LOCATION_ID")) {
                locationId = getActivity().getIntent().getIntExtra("LOCATION_ID", 0);

            }

            // Zero makes reloadAdapter fetch campaigns with no filters instead of those of one
            // merchant.
            merchantId = 0;
            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("MERCHANT_ID")) {
                merchantId = getActivity().getIntent().getIntExtra("MERCHANT_ID", 0);

            }

            // Zero normally matches no category, so the "All Categories" row ends up bold.
            selectedCategoryId = 0;
            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("CATEGORY_ID")) {
                selectedCategoryId = getActivity().getIntent().getIntExtra("CATEGORY_ID", 0);

            }

            isCallFromOfferList = false;
            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("OffersListingFragment:CallCategorySelect")) {
                isCallFromOfferList = getActivity().getIntent().getBooleanExtra("OffersListingFragment:CallCategorySelect", false);

            }

            isCallFromRewardsList = false;
            if (getActivity().getIntent().getExtras() != null &&
                    getActivity().getIntent().getExtras().containsKey("RewardsListingFragment:CallCategorySelect")) {
                isCallFromRewardsList = getActivity().getIntent().getBooleanExtra("RewardsListingFragment:CallCategorySelect", false);

            }


            // The list must be found before reloadAdapter runs, because reloadAdapter does nothing
            // but log a warning when it is null.
            mListView =  (ListView) getView().findViewById(R.id.locationsListView);
            reloadAdapter();

        } catch (Exception e) {
            LOG.error(e.getMessage());
            // The wrapped exception reaches onActivityCreated, which logs it.
            throw new Exception(e);
        }
    }


    /**
     * Adds a category only if no entry with both the same id and the same name is already present,
     * creating the list on first use. During campaign narrowing this keeps a category shared by
     * several campaigns to a single row.
     */
    private void addNewCategorytoList(SCategory newCategory) {

        if (mCategories == null) {
            mCategories = new ArrayList<SCategory>();

        }

        for (SCategory category : mCategories) {
            if (category.getId() == newCategory.getId() &&
                    category.getName().equals(newCategory.getName())) {
                return;
            }
        }


        mCategories.add(newCategory);

    }

    public static void setOpenFirstTime(){
        isOpenForTheFirstTime = true;
    }

    /**
     * Rebuilds mCategories and a fresh adapter from scratch; it is called from init after all
     * filter fields are set.
     */
    private void reloadAdapter() throws Exception {
        LOG.info("reload Adapter");

        mAdapter = null;

        try {

            if (mListView != null) {
                ArrayList<String> objects = new ArrayList<String>();


                // Four cases: with or without a location, each split into active-only or all
                // categories.
                if (locationId != null && locationId != 0) {
                    if  (isActiveCategories) {
                        mCategories = SClientManager.getInstance().getAllActiveCategories(getActivity(), locationId);
                    } else {
                        mCategories = SClientManager.getInstance().getCategories(getActivity(), locationId);
                    }
                } else {
                    if  (isActiveCategories) {
                        mCategories = SClientManager.getInstance().getAllActiveCategories(getActivity());
                    } else {
                        mCategories = SClientManager.getInstance().getCategories(getActivity(), null);
                    }
                }


                // init always assigns merchantId, so this block runs whenever reloadAdapter is
                // reached through init.
                if (merchantId != null) {
                    List<SCampaign> lstCampaigns;
                    if (merchantId != 0) {
                        lstCampaigns = SClientManager.getInstance().getCampaignsBy(getActivity(), merchantId);
                    } else {
                        lstCampaigns = SClientManager.getInstance().getCampaignsBy(getActivity(), null, null, null, null);

                    }

                    // Keep only the campaigns matching the calling list
                    if (lstCampaigns != null && lstCampaigns.size() > 0) {
                        // After a removal, index-- makes the loop revisit the same index, because
                        // the next campaign has shifted into it. For example, with types [REWARD,
                        // CAMPAIGN, REWARD] from the offer list: index 0 is removed and revisited,
                        // CAMPAIGN is kept at 0, and the REWARD now at index 1 is removed.
                        for (int index = 0; index < lstCampaigns.size(); index++) {
                            SCampaign campaign = lstCampaigns.get(index);
                            // The offer flag wins if both flags are set; with neither flag, no
                            // campaign is removed.
                            if (isCallFromOfferList) {
                                if (campaign.getType()!= SCampaign.Type.CAMPAIGN) {
                                    lstCampaigns.remove(campaign);
                                    index--;
                                }
                            } else {
                                if (isCallFromRewardsList) {
                                    if (campaign.getType()!= SCampaign.Type.REWARD) {
                                        lstCampaigns.remove(campaign);
                                        index--;
                                    }
                                }

                            }
                        }
                    }

                    // The offer and reward lists are offered only the categories of the campaigns kept
                    if ((isCallFromOfferList || isCallFromRewardsList) && mCategories != null) {
                        // The new list is built in campaign order, so a category appears only if
                        // some kept campaign lists its id; the sort below fixes the final order.
                        ArrayList<SCategory> categories = mCategories;
                        mCategories = new ArrayList<SCategory>();
                        for (SCampaign campaign : lstCampaigns) {
                            for (SCategory category : categories) {
                                if (campaign.getCategoryIds() != null
                                        && Arrays.asList(campaign.getCategoryIds()).contains(category.getId())) {
                                    addNewCategorytoList(category);
                                }
                            }
                        }
                    }
                }






                if (mCategories != null) {

                    // Sorts by name. If comparing throws, for example on a null name, the pair
                    // counts as equal and the sort goes on.
                    Collections.sort(mCategories, new Comparator<SCategory>()
                    {
                        @Override
                        public int compare(SCategory lhs, SCategory rhs) {
                            try {
                                return lhs.getName().compareTo(rhs.getName());
                            } catch (Exception e) {
                                Utils.printException(e, LOG);
                            }

                            return 0;

                        }

                    });

                    // Row 0 is always the fixed entry, so category i of mCategories sits at row i
                    // + 1.
                    objects.add("All Categories");

                    int selectedIndex = -1;
                    for (int i = 0; i < mCategories.size(); i++) {
                        SCategory l = mCategories.get(i);
                        objects.add(l.getName());
                        // Example: if selectedCategoryId is 7 and the third sorted category (i =
                        // 2) has id 7, row 3 is bold.
                        if (l.getId() == selectedCategoryId) {
                            selectedIndex = i + 1;
                        }
                    }


                    // When no category matches, row 0 ("All Categories") is bold.
                    if (selectedIndex == -1) {
                        selectedIndex = 0;
                    }

                    mAdapter = new FilterItemAdapter(getActivity(),
                            R.layout.location_cell_view,
                            R.id.locationCellTextView, objects);


                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(this);

                    // setSelectedIndex calls notifyDataSetChanged, so the bold row shows on the
                    // newly set adapter.
                    mAdapter.setSelectedIndex(selectedIndex);
                }

            } else {
                LOG.warn("listView was null");
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new Exception(e);
        }
    }



    /**
     * Draws every row with white text on a transparent background, in bold only at selectedIndex.
     */
    class FilterItemAdapter extends ArrayAdapter<String> {

        private Logger LOG    = LoggerFactory.getLogger(getClass());
        /**
         * -1 matches no position, so no row is bold until setSelectedIndex is called.
         */
        private int selectedIndex = -1;

        public FilterItemAdapter(Context context, int resource,
                                 int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        public void setSelectedIndex(int index) {
            LOG.debug("setSelectedIndex with index: " + index);
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Colours and typeface are set on every call because ArrayAdapter may hand back a
            // recycled row styled for another position.
            view.setBackgroundColor(getResources().getColor(R.color.transparent));
            if (view instanceof TextView) {
                TextView tv = (TextView)view;
               tv.setTextColor(getResources().getColor(R.color.white));
               tv.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);

            }

            return view;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // The bold row moves at once. Without the close-after-result extra, the screen stays open
        // and this is the only effect.
        mAdapter.setSelectedIndex(position);

        LOG.debug("onItemClick with positon: " + position);

        isOpenForTheFirstTime = false;



        if (getActivity().getIntent().getExtras() != null &&
                getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT") )
        {
            // Position 0 is the "All Categories" entry
            int cId;
            // Shifts back by one for the leading row: position 3 reads mCategories.get(2).
            // Position 0, or any position outside the list, returns 0.
            if (position == 0 || position > mCategories.size() || position < 0) {
                cId = 0;
            } else {
                SCategory l = mCategories.get(position - 1);
                cId = l.getId();
            }

            // The launching intent itself is returned, so its other extras travel back along with
            // CATEGORY_ID.
            Intent i = getActivity().getIntent();
            i.putExtra("CATEGORY_ID", cId);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }

    }
}
