/*
 * Lists reward campaigns and lets the user narrow them by merchant, category and sort order, and
 * search them with a text box. loadView reads the fragment arguments and rebuilds the list through
 * updateContentsFor or updateContentsForCurrentSelection. Both fetch reward campaigns from the
 * client data manager, keep only unexpired ones via getActiveCampaigns, sort them and pass them to
 * setListAdapter. mCampaigns holds the full active list and mFilteredCampaigns holds what the
 * adapter shows; the adapter's Filter reads the first and replaces the second as the search text
 * changes. Merchant, category and sort choices come back through onActivityResult, which updates
 * the filter fields and rebuilds the list. getRewardsPointInforamtion builds each row's styled
 * value and availability text.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.eys.MimelorViewFactory.OffersListingRow;
import com.mimelor.eys.fragments.SortFilterSelectFramgent.SortCriteria;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.SubType;
import com.mimelor.model.SCampaign.Type;
import com.mimelor.model.SCategory;
import com.mimelor.model.SMerchant;
import com.mimelor.model.STag;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the TextWatcher for the search box, so typing re-filters the adapter, and as the click
 * listener for the three filter buttons and the search icon.
 */
public class RewardsListingFragment extends MimelorFragment implements TextWatcher, View.OnClickListener {
    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * These four keys are stored as true in the bundles this fragment passes when it opens the
     * merchant, category, sort and detail screens.
     */
    public static final String SHOW_REWARDS_MERCHANT_SELECT_PARAMS = "RewardsListingFragment:CallMerchantSelect";
    public static final String SHOW_REWARDS_CATEGORY_SELECT_PARAMS = "RewardsListingFragment:CallCategorySelect";
    public static final String SHOW_REWARDS_SORT_FILTER_PARAMS = "RewardsListingFragment:CallSortFilter";
    public static final String SHOW_REWARDS_DETAIL_PARAMS = "RewardsListingFragment:ShowRewardDetails";

    protected ListView mListView;
    protected EditText mInputSearch;
    private Button btnCategoryFilter;
    private Button btnMerchantFilter;
    private Button btnSortFilter;
    /**
     * A null filter field means no filter of that kind. Both are set from onActivityResult or from
     * the ids in loadView's arguments.
     */
    private SCategory mCategoryFilter;
    private SMerchant mMerchantFilter;
    private LinearLayout mListHeader;

    /**
     * mCampaigns is the unfiltered active list and the source for every search. mFilteredCampaigns
     * is what the adapter and row clicks index into, and it starts as the same list object that
     * setListAdapter receives.
     */
    protected ArrayList<SCampaign> mCampaigns;
    protected ArrayList<SCampaign> mFilteredCampaigns;
    HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;
    private FrameLayout flInputSearch;
    private LinearLayout llFiltersBar;
    private LinearLayout llSearchIcon;

    /**
     * Stays null until a sort is picked. Once it is set, loadView always rebuilds through
     * updateContentsForCurrentSelection.
     */
    private SortCriteria mSortCriteria = null;
    /**
     * Set to null while the list is rebuilt, so onTextChanged and publishResults can tell that no
     * current adapter is showing.
     */
    private RewardsListingAdappter mAdapter;

    @Override
    protected void onChangeLocation() {

    }

    /**
     * Hands the layout resource to the base fragment, which inflates it before initializeView
     * looks up views in it.
     */
    public RewardsListingFragment() {
        super(R.layout.offers_listing);
    }

    @Override
    protected void initializeView() {
        // A failure while setting the root background is logged and ignored, so the view lookups
        // below still run.
        try {
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
        }catch (Exception e) {
            Utils.printException(e, LOG);
        }


        MerchantSelectFragment.setOpenFirstTime();
        CategorySelectFragment.setOpenFirstTime();
        SortFilterSelectFramgent.setOpenFirstTime();

        flInputSearch = (FrameLayout) getView().findViewById(R.id.flInputSearch);
        mListView = (ListView) getView().findViewById(R.id.offerListingListView);
        mInputSearch = (EditText) getView().findViewById(R.id.edOffersSearch);
        // The search box starts hidden. The search icon's click handler toggles it, and loadView
        // shows it when there is outlet or search-text input.
        mInputSearch.setVisibility(View.GONE);
        llFiltersBar = (LinearLayout) getView().findViewById(R.id.llOffersFilterBar);
        llFiltersBar.setWeightSum(10);

        llSearchIcon = (LinearLayout) getView().findViewById(R.id.llOffersListingSearchIcon);
        llSearchIcon.setOnClickListener(this);


        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reported position counts header views, and mFilteredCampaigns does not. With
                // one header image, tapping list position 1 opens index 0.
                position = position - mListView.getHeaderViewsCount();
                SCampaign campaign = mFilteredCampaigns.get(position);
                if (campaign != null) {

                    Bundle b = new Bundle();
                    b.putBoolean(SHOW_REWARDS_DETAIL_PARAMS, true);
                    b.putInt("CAMPAIGN_ID", campaign.getId());
                    MimelorFragmentActivity.fireFragmentIntent(getActivity(), RewardDetailsFragment.class, b);
                }
            }
        });

        // The merchant button is the view with id btnOffersCategoryFilter and the category button
        // is the one with id btnOffersMerchantFilter. The labels set here decide what each button
        // shows.
        btnMerchantFilter = (Button) getView().findViewById(R.id.btnOffersCategoryFilter);
        btnMerchantFilter.setOnClickListener(this);
        btnMerchantFilter.setText(getString(R.string.retailers_filter_text));

        btnCategoryFilter = (Button) getView().findViewById(R.id.btnOffersMerchantFilter);
        btnCategoryFilter.setOnClickListener(this);
        btnCategoryFilter.setText(getString(R.string.category_filter_text));

        btnSortFilter = (Button) getView().findViewById(R.id.btnRewardsSortFilter);
        btnSortFilter.setOnClickListener(this);
        btnSortFilter.setText(getString(R.string.sort_filter_text));

        // The sliding menu is disabled only when a header view was actually added. With no header
        // it is left as it was.
        mListHeader = ViewUtils.addImageToListViewHeader(getActivity(), mListView, ViewUtils.ListHearderType.RewardsListing);
        if (mListHeader != null) {
            MimelorHomeActivity.mSliding.setSlidingEnabled(false);//disable hamberger menu
        }
    }

    /**
     * Only RESULT_OK results are handled, and super.onActivityResult is reached only for those.
     * Any exception in a branch is logged and leaves the list as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE) {
                try {
                    // A missing extra gives 0. An id of 0 or -1, or one with no matching category,
                    // clears the category filter and restores the default label.
                    int selectedCategoryId = data.getIntExtra("CATEGORY_ID", 0);
                    SCategory selectedCategory = getClientDataManager().getCategoryById(getActivity(), selectedCategoryId);
                    if (selectedCategory != null && selectedCategoryId != 0 && selectedCategoryId != -1) {
                        mCategoryFilter = selectedCategory;
                        btnCategoryFilter.setText(mCategoryFilter.getName());
                    } else {
                        mCategoryFilter = null;
                        btnCategoryFilter.setText(getString(R.string.category_filter_text));
                    }
                    updateContentsForCurrentSelection();

                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            } else if (requestCode == MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE) {
                try {
                    // The merchant is read from MerchantSelectFragment's current selection, not
                    // from the returned intent. An id of 0 or -1 clears the merchant filter.
                    SMerchant merchant = MerchantSelectFragment.getCurrentMerchant(getActivity());
                    if (merchant != null && merchant.getId() != 0 && merchant.getId() != -1) {
                        mMerchantFilter = merchant;
                        btnMerchantFilter.setText(mMerchantFilter.getName());
                    } else {
                        mMerchantFilter = null;
                        btnMerchantFilter.setText(getString(R.string.retailers_filter_text));
                    }

                    // Any merchant result also clears the category filter, so the list is rebuilt
                    // for the merchant alone.
                    mCategoryFilter = null;
                    btnCategoryFilter.setText(getString(R.string.category_filter_text));
                    updateContentsForCurrentSelection();

                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }

            } else if (requestCode == SortFilterSelectFramgent.REWARDS_SORT_SELECT_REQUEST_CODE) {
                try {
                    // The returned name is matched against each SortCriteria's toString. If
                    // nothing matches, the earlier mSortCriteria is kept.
                    String selectedName = data.getExtras().getString("RewardsSortSelectFragment:SelectedSortNameBack");
                    for (SortCriteria sortType : SortCriteria.values()) {
                        if (selectedName.equals(sortType.toString())) {
                            mSortCriteria = sortType;
                            break;
                        }
                    }
                    btnSortFilter.setText(mSortCriteria.toString());
                    updateContentsForCurrentSelection();
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnMerchantFilter) {
            Bundle b = new Bundle();
            b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
            b.putBoolean(SHOW_REWARDS_MERCHANT_SELECT_PARAMS, true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, MerchantSelectFragment.class, b, MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE);

        } else if (v == btnCategoryFilter) {
            // Bundle(1) only sets the initial capacity. The current category and merchant ids go
            // along with it, and 0 is sent for a filter that is not set.
            Bundle bundle = new Bundle(1);//start from fresh. don't carray params from last time
            bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            bundle.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
            bundle.putBoolean("INTENT_PARAM_ACTIVE_CATEGORIES", true);

            int filterCategoryId = 0;
            int filterMerchantId = 0;
            if (mCategoryFilter != null) {
                filterCategoryId = mCategoryFilter.getId();
            }
            if (mMerchantFilter != null) {
                filterMerchantId = mMerchantFilter.getId();
            }
            bundle.putInt("CATEGORY_ID", filterCategoryId);
            bundle.putInt("MERCHANT_ID", filterMerchantId);
            bundle.putBoolean(SHOW_REWARDS_CATEGORY_SELECT_PARAMS, true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, CategorySelectFragment.class, bundle, CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE);

        } else if (v == btnSortFilter) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
            bundle.putBoolean(SHOW_REWARDS_SORT_FILTER_PARAMS, true);
            MimelorFragmentActivity.fireFragmentIntentForResult(this, SortFilterSelectFramgent.class, bundle, SortFilterSelectFramgent.REWARDS_SORT_SELECT_REQUEST_CODE);
        } else if (v == llSearchIcon) {
            // Hiding takes two steps. The narrow animation plays on the visible box, and only when
            // it ends is the box set to GONE and the list header shown again.
            if (mInputSearch.getVisibility() == View.VISIBLE) {
                hideKeyboard();
                LOG.info("Input search is visible --> make it gone");
                Animation narrowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_narrow_anim);
                narrowAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mInputSearch.setVisibility(View.GONE);
                        ViewUtils.showListHeader(mListHeader);
                    }
                });
                flInputSearch.startAnimation(narrowAnimation);

            } else {

                LOG.info("input search was gone --> make it visible");
                Animation extendAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_extend_anim);
                // The box is made visible before the extend animation starts so the animation
                // plays on a visible view. The header is hidden at once.
                mInputSearch.setVisibility(View.VISIBLE);
                flInputSearch.startAnimation(extendAnimation);
                ViewUtils.hideListHeader(mListHeader);
            }

        }

    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    /**
     * Saves the current time in the "Home_MyPrefsFile" preferences each time content loads in the
     * background. commit writes synchronously, which blocks only the background caller.
     */
    @Override
    protected void loadContentInBackground() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "Home_MyPrefsFile", 0);

        Editor editor = sharedPreferences.edit();
        editor.putLong("LAST_VISIT_REWARDS_LISTING_TIME_IN_MILISECONDS_TIME", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Returns null for null input. Otherwise it returns a new list holding the unexpired
     * campaigns, first in input order and then sorted by the comparator below.
     */
    private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {
        ArrayList<SCampaign> result = null;
        if (camps == null) {
            result = null;
        } else {
            result = new ArrayList<SCampaign>();
            for (int i = 0; i < camps.size(); i++) {
                SCampaign c = camps.get(i);
                if (!c.isExpired()) {
                    result.add(c);
                }
            }

            try {
                // A location counts as known only when both latitude and longitude are non-zero.
                // For example, latitude 0.0 with any longitude sorts by start time instead of
                // distance.
                final boolean isLocationEnabled = getClientDataManager().getLatitude() == 0.0
                        || getClientDataManager().getLongitude() == 0.0 ? false : true;

                // nearest first when a location is known, otherwise newest first
                Collections.sort(result, new Comparator<SCampaign>() {

                    @Override
                    public int compare(SCampaign lhs, SCampaign rhs) {
                        int comparison = 0;
                        try {
                            // Campaigns without a distance or start time are kept after the others.
                            if (isLocationEnabled) {
                                Float dl = Utils.getDistanceFromCurrentLocation(getActivity(), lhs);
                                Float dr = Utils.getDistanceFromCurrentLocation(getActivity(), rhs);
                                // The null checks compare the boxed Floats by reference, so two
                                // nulls compare as equal. With distances 2.5 and null, the
                                // comparator returns -1 and the 2.5 campaign comes first.
                                comparison = dl == null || dr == null ? (dl == dr ? 0 : (dl == null ? 1 : -1)) : dl.compareTo(dr);
                            } else {
                                Date ldate = lhs.getStartTime();
                                Date rdate = rhs.getStartTime();
                                // The arguments are reversed, so later start times sort first. Any
                                // exception inside the comparator leaves the pair compared as
                                // equal.
                                comparison = ldate == null || rdate == null ? (ldate == rdate ? 0 : (ldate == null ? 1 : -1)) : rdate.compareTo(ldate);
                            }

                        } catch (Exception ex) {
                        }
                        return comparison;
                    }
                });
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        return result;
    }

    @Override
    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
        // The whole current text is filtered on each change. While a rebuild has set mAdapter to
        // null, changes are ignored.
        if (mAdapter != null) mAdapter.getFilter().filter(cs);
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

    }

    @Override
    public void afterTextChanged(Editable arg0) {

    }

    @Override
    protected void loadView() {
        // The listener is removed before it is added, so repeated loadView calls from refreshView
        // never register it twice.
        mInputSearch.removeTextChangedListener(this);
        mInputSearch.addTextChangedListener(this);
        // An outlet id in the arguments takes precedence. Its campaigns are shown in
        // getActiveCampaigns order with the search box visible, and the return skips the merchant,
        // category and search-text handling below.
        if (getArguments() != null && getArguments().containsKey("OUTLET_ID")) {
            Integer outlerId = getArguments().getInt("OUTLET_ID");
            if (outlerId != null) {
                ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(getActivity(), Type.REWARD, outlerId, null, null, null);
                if ((camps != null) && (camps.size() > 0)) {
                    mInputSearch.setVisibility(View.VISIBLE);
                    mCampaigns = getActiveCampaigns(camps);
                    LOG.debug("call setListAdapter on LoadView");
                    setListAdapter(mCampaigns);
                } else {
                    LOG.debug("updateContentsFor on LoadView");
                    // With no campaigns for the outlet, the list is rebuilt with -1 passed as both
                    // merchant id and category id.
                    updateContentsFor(-1, -1);
                }
                return;
            }
        }
        Integer categoryId = null;
        if (getArguments() != null && getArguments().containsKey("CATEGORY_ID")) {
            categoryId = getArguments().getInt("CATEGORY_ID");
        }
        // A current merchant id of -1 means no merchant. A MERCHANT_ID argument overrides whatever
        // the merchant screen holds.
        Integer merchantId = MerchantSelectFragment.getCurrentMerchantId();
        if (merchantId == -1) {
            merchantId = null;
        }
        if (getArguments() != null && getArguments().containsKey("MERCHANT_ID")) {
            merchantId = getArguments().getInt("MERCHANT_ID");
        }

        // The filter fields are only assigned here, never cleared. A filter chosen earlier
        // therefore survives refreshView, and so does a sort order.
        if (categoryId != null) mCategoryFilter = getClientDataManager().getCategoryById(getActivity(), categoryId);
        if (merchantId != null) mMerchantFilter = getClientDataManager().getMerchantById(getActivity(), merchantId);
        // The unsorted path runs only when no filter or sort is set. In that case the ids passed
        // to it are the ones whose lookups found nothing.
        if (mMerchantFilter != null || mCategoryFilter != null || mSortCriteria != null)
            updateContentsForCurrentSelection();
        else
            updateContentsFor(merchantId, categoryId);
        if (getArguments() != null && getArguments().containsKey("search-text")) {
            String searchText = getArguments().getString("search-text");
            if (searchText != null && searchText.length() > 0) {
                // This is applied after the list is built, because both rebuild paths clear the
                // text. Setting the text fires onTextChanged, which filters the new adapter.
                mInputSearch.setText(searchText);
                mInputSearch.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean shouldUpdateContent() {
        return true;
    }

    @Override
    protected boolean updateContentInBackground() {
        boolean result = false;
        // The |= operator is not short-circuiting, so the campaign and merchant updates still run
        // after the category update reports a change. An exception is logged, and the updates
        // that finished before it still count.
        if (!Utils.isNetworkAvailable(getActivity())) {
            result = false;
        } else {
            try {
                // Without a network connection none of the updates run, and false is returned.
                result = getClientDataManager().updateCategoriesSynchronusly(getActivity());
                result |= getClientDataManager().updateCampaignsSynchronusly(getActivity());
                result |= getClientDataManager().updateMerchantsSynchronusly(getActivity());
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        return result;
    }

    @Override
    protected void refreshView() {
        // Reloads through loadView, which keeps the current filter fields and sort order.
        loadView();
    }

    /**
     * Builds a key from the merchant id and category id; merchant 12 with category 3 gives "12_3".
     * Both arguments must be non-null.
     */
    String keyFor(SMerchant m, SCategory c) {
        return m.getId() + "_" + c.getId();
    }

    private void updateContentsFor(Integer merchantId, Integer categoryId) {

        // The adapter is detached and mAdapter set to null before the text is cleared. That way
        // onTextChanged finds no adapter to filter, and publishResults ignores a late result from
        // the old one.
        mListView.setAdapter(null);
        mAdapter = null;

        hideKeyboard();
        mInputSearch.setText(null);

        ArrayList<SCampaign> campaignsList = getClientDataManager()
                .getCampaignsBy(getActivity(), Type.REWARD, null, merchantId, categoryId, null);
        // filter only active campaigns
        mCampaigns = getActiveCampaigns(campaignsList);
        // Collections.sort is stable, so this ascending start-time order replaces the order from
        // getActiveCampaigns. Campaigns with equal start times keep their earlier relative order.
        Collections.sort(mCampaigns, new Comparator<SCampaign>() {
            @Override
            public int compare(SCampaign arg0, SCampaign arg1) {

                Date startDate0 = arg0.getStartTime();
                Date startDate1 = arg1.getStartTime();

                return startDate0.compareTo(startDate1);
            }
        });

        LOG.debug("call setListAdapter on updateContentsFor");
        setListAdapter(mCampaigns);

    }

    /**
     * Creating the adapter points mFilteredCampaigns at the same list object, and an empty or null
     * list shows the no-rewards dialog. The adapter is then attached and notified.
     */
    private void setListAdapter(ArrayList<SCampaign> lstOffers) {
        if (lstOffers != null) {
            LOG.debug("lstOffers size: " + lstOffers.size());
        } else {
            LOG.debug("setListAdapter lstOffers is null");
        }
        mAdapter = new RewardsListingAdappter(lstOffers);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    private void updateContentsForCurrentSelection() {
        Integer merchantId = null;
        Integer categoryId = null;
        // Clears the adapter before the search text, for the same reason as in updateContentsFor.
        mListView.setAdapter(null);
        mAdapter = null;

        hideKeyboard();
        mInputSearch.setText(null);

        // Null ids leave that filter out of the getCampaignsBy query.
        if (mMerchantFilter != null) {
            merchantId = mMerchantFilter.getId();
        }
        if (mCategoryFilter != null) {
            categoryId = mCategoryFilter.getId();
        }
        mCampaigns = getActiveCampaigns(getClientDataManager()
                .getCampaignsBy(getActivity(), Type.REWARD, null, merchantId, categoryId, null));
        if (mSortCriteria != null) {
            // Only NEWEST_TO_OLDEST, LOWEST_TO_HIGHEST and HIGHEST_TO_LOWEST reorder the list. Any
            // other criterion returns 0 for every pair, so the stable sort keeps the
            // getActiveCampaigns order.
            Collections.sort(mCampaigns, new Comparator<SCampaign>() {
                @Override
                public int compare(SCampaign campLeft, SCampaign campRight) {
                    int comparison = 0;

                    Float leftValue = campLeft.getCampaignValue();
                    Float rightValue = campRight.getCampaignValue();

                    if (mSortCriteria == SortCriteria.NEWEST_TO_OLDEST) {
                        // Later start times come first because the right campaign's time is
                        // compared to the left one's.
                        comparison = campRight.getStartTime().compareTo(
                                campLeft.getStartTime());
                    } else if (mSortCriteria == SortCriteria.LOWEST_TO_HIGHEST) {
                        comparison = leftValue.compareTo(rightValue);
                    } else if (mSortCriteria == SortCriteria.HIGHEST_TO_LOWEST) {
                        comparison = rightValue.compareTo(leftValue);
                    }

                    return comparison;
                }
            });
        }
        LOG.debug("call setListAdapter on updateContentsForCurrentSelection");
        setListAdapter(mCampaigns);


    }

    /**
     * Reads and writes the fragment's mFilteredCampaigns rather than a list of its own. Row clicks
     * therefore index the same list that the adapter draws.
     */
    public class RewardsListingAdappter extends BaseAdapter implements Filterable {
        private Filter mFilter;

        /**
         * Images are cached in memory and on disk. The default drawable shows while an image loads
         * and when it fails.
         */
        private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc()
                .showImageOnLoading(R.drawable.n_image_default)
                .showImageOnFail(R.drawable.n_image_default)
                .build();

        public RewardsListingAdappter(ArrayList<SCampaign> campaigns) {
            // A null list becomes an empty one, so getView and getCount never see null from here.
            // The alert dialog is shown for any empty list.
            if (campaigns == null) {
                campaigns = new ArrayList<>();
            }
            mFilteredCampaigns = campaigns;

            if (campaigns == null || campaigns.size() == 0) {

                Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_NO_REWARDS_AVAILABLE.getValue(getActivity()), null);
            }
            getImageLoaderWithConfig();
        }

        @Override
        public int getCount() {

            return mFilteredCampaigns == null ? 0 : mFilteredCampaigns.size();
        }

        /**
         * getItem returns null and getItemId returns 0 for every position. Callers use
         * mFilteredCampaigns directly, as the row click listener does.
         */
        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OffersListingRow row = null;
            // Rows are recycled. clearContent and the null tag reset a reused row, so it neither
            // keeps the previous campaign's text nor accepts that campaign's pending image.
            if (convertView == null) {
                row = new OffersListingRow(getActivity());
            } else {
                row = (OffersListingRow) convertView;
            }

            final SCampaign campaign = mFilteredCampaigns.get(position);

            row.clearContent();
            row.mOfferImageView.setTag(null);
            row.setBackgroundColor(getResources().getColor(R.color.color_248_228_228_dark_pink));
            if (campaign != null) {
                // The merchant title is looked up per row. If the merchant is not found, the title
                // stays as clearContent left it.
                SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),
                        campaign.getMerchantId());
                if (merchant != null) {
                    row.mTitleTextView.setText(merchant.getName());
                }
                row.mDescTextView.setText(campaign.getName());
                // Only the first image is loaded. A campaign with an empty image array keeps the
                // cleared image view.
                if (campaign.getImages().length > 0) {
                    loadCampaignImage(row.mOfferImageView,
                            campaign.getImages()[0]);
                }

                // A null result hides the date line through setDateVisible. The text comes from
                // the static getRewardsPointInforamtion, which returns "Expired" for expired
                // campaigns.
                CharSequence currencyAndAvailValues = getRewardsPointInforamtion(RewardsListingFragment.this.getActivity(), campaign);
                if (currencyAndAvailValues != null) {
                    row.mDateTextView.setText(currencyAndAvailValues);
                    row.mDateTextView.setVisibility(View.VISIBLE);
                } else {
                    row.setDateVisible(false);
                }

                STag soldOutTag = campaign.getSoldOutTag();
                boolean isSoldOut = soldOutTag != null;
                if (isSoldOut) {
                    row.setCampaignTag(soldOutTag.getName());
                } else {
                    row.setCampaignTag(null);
                }

            }
            // The star icon is made visible on every row, including rows whose campaign is null.
            row.mStarIcon.setVisibility(View.VISIBLE);
            return row;

        }

        /**
         * The URL tag marks which image this view currently wants. The delayed load below checks
         * the tag and skips its work once a recycled row has been given a different URL or a null
         * tag.
         */
        private void loadCampaignImage(final ImageView imageView, final String imageUrl) {
            imageView.setTag(imageUrl);
            final List<Bitmap> lstBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(
                    imageUrl,
                    ImageLoader.getInstance().getMemoryCache());
            // A bitmap already in the memory cache is set at once, with no thread and no delay.
            if (lstBitmaps != null && lstBitmaps.size() > 0) {
                if (lstBitmaps.get(0) != null) {
                    imageView.setImageBitmap(lstBitmaps.get(0));
                }
            } else {
                imageView.setImageResource(R.drawable.n_image_default);

                // load after a short delay, then display on the UI thread
                Thread thr = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!imageUrl.equals(imageView.getTag())) return;
                                getImageLoaderWithConfig().displayImage(imageUrl,
                                        imageView,
                                        imgDisplayOptions,
                                        new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri,
                                                                          View view,
                                                                          Bitmap loadedImage) {
                                                // Redrawing the list after a load rebinds its rows.
                                                // A row that now finds the bitmap in the memory
                                                // cache sets it directly.
                                                notifyDataSetChanged();
                                            }
                                        });
                            }
                        };
                        imageView.post(myRunnable);
                    }
                });
                thr.start();
            }

        }

        @Override
        @SuppressLint("DefaultLocale")
        public Filter getFilter() {
            // One Filter is built per adapter and reused, so its searches run in order.
            if (mFilter != null)
                return mFilter;
            Filter filter = mFilter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Filter calls publishResults on the UI thread. It replaces the fragment-wide
                    // mFilteredCampaigns unless mAdapter has since been replaced.
                    if (mAdapter != RewardsListingAdappter.this)
                        return;
                    mFilteredCampaigns = (ArrayList<SCampaign>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // performFiltering runs on the Filter's worker thread. It copies mCampaigns
                    // before iterating, so the loop works on a fixed snapshot of the list.
                    String searchWord = constraint.toString().toLowerCase(Locale.getDefault());
                    ArrayList<SCampaign> values = new ArrayList<SCampaign>();
                    // values starts as an empty list and is only reassigned after the loop
                    // finishes. A missing description or category is skipped; any other exception leaves
                    // the result empty.
                    try {
                        // Empty text returns a copy of the whole active list, which restores the
                        // unfiltered view.
                        if (searchWord != null && searchWord.length() != 0) {
                            ArrayList<SCampaign> lstCampaigns = new ArrayList<SCampaign>(mCampaigns);
                            ArrayList<SCampaign> lstMatchItems = new ArrayList<SCampaign>();
                            // match on campaign name, description, merchant name, then category names
                            for (int i = 0, count = lstCampaigns.size(); i < count; i++) {
                                SCampaign campaign = lstCampaigns.get(i);
                                SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),
                                        campaign.getMerchantId());

                                // Campaign names are not null-checked, so a campaign with no name
                                // throws and the whole result stays empty. Each campaign is added
                                // at most once because the first match continues or breaks.
                                String campaignName = campaign.getName().toLowerCase(Locale.getDefault());
                                if (campaignName.contains(searchWord)) {
                                    lstMatchItems.add(campaign);
                                    continue;
                                } else {
                                    String campaignDescription = campaign.getDescription() == null ? "" : campaign.getDescription().toLowerCase(Locale.getDefault());
                                    if (campaignDescription.contains(searchWord)) {
                                        lstMatchItems.add(campaign);
                                        continue;
                                    } else {
                                        // A missing merchant or merchant name skips this check and
                                        // moves on to the category names. For example, "cafe"
                                        // matches a merchant named "Cafe Corner".
                                        String merchantName = merchant != null && merchant.getName() != null ? merchant.getName().toLowerCase() : null;
                                        if (merchantName != null && merchantName.contains(searchWord)) {
                                            lstMatchItems.add(campaign);
                                            continue;
                                        } else {
                                            Integer[] lstCategoryIds = campaign.getCategoryIds();
                                            ArrayList<SCategory> lstCategories = new ArrayList<>();
                                            // Every category id is looked up, even though the
                                            // search stops at the first matching name. Ids with no
                                            // category add null, which the next loop skips.
                                            for (int index = 0; index < lstCategoryIds.length; index++) {
                                                SCategory category = getClientDataManager().getCategoryById(getActivity(), lstCategoryIds[index]);
                                                lstCategories.add(category);
                                            }
                                            for (SCategory category : lstCategories) {
                                                if (category == null || category.getName() == null)
                                                    continue;
                                                String categoryName = category.getName().toLowerCase(Locale.getDefault());
                                                if (categoryName.contains(searchWord)) {
                                                    lstMatchItems.add(campaign);
                                                    break;
                                                }
                                            }
                                        }


                                    }
                                }
                            }
                            values = lstMatchItems;
                        } else {
                            values = new ArrayList<SCampaign>(mCampaigns);
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }

                    FilterResults results = new FilterResults();
                    results.values = values;
                    return results;
                }
            };

            return filter;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A tracking failure is logged and ignored, so onStart still completes.
        try {
            TrackingUtils.trackViewName(getActivity(), "Rewards Listing");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the currency, the value, a padded availability label and the coupon count as one
     * styled CharSequence. An expired campaign returns the plain text "Expired", and an exception
     * returns the empty string.
     */
    public static CharSequence getRewardsPointInforamtion(Context context, final SCampaign campaign) {
        CharSequence ret = "";
        if (campaign.isExpired()) {
            ret = "Expired";
        } else {
            Logger LOG = LoggerFactory.getLogger(context.getClass());
            try {


                // Unboxing the campaign value and the coupon count throws on null, which is caught
                // below and yields the empty result.
                float campaignValue = campaign.getCampaignValue();
                Integer couponsAvailable = campaign.getCouponsAvailable();

                String retailValueStr = "";
                // A value with a fractional part is formatted with the configured pattern, "%.2f"
                // by default, so 12.5 becomes "12.50". A whole value such as 40.0 becomes "40".
                if (campaignValue - (long) campaignValue > 0) {
                    String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(context, "%.2f");
                    retailValueStr = String.format(pressionFormat, campaignValue);
                } else {
                    retailValueStr = String.valueOf((long) campaignValue);
                }
                String couponsAvailableStr = String.valueOf(couponsAvailable.intValue());
                String currencyStr;
                // Non-POINT campaigns always show the "CLUB$ " prefix with the value "0", whatever
                // the campaign value is.
                if (campaign.getSubType() == SubType.POINT) {
                    currencyStr = campaign.getCurrency() + " ";
                } else {
                    currencyStr = "CLUB$ ";
                    retailValueStr = "0";
                }

                // The value and the coupon count are bold at 1.1 times the size, the currency at
                // 0.85 and the availability label at 0.9.
                SpannableString spanday = new SpannableString(retailValueStr);
                spanday.setSpan(new StyleSpan(Typeface.BOLD), 0, retailValueStr.length(), 0);
                spanday.setSpan(new RelativeSizeSpan(1.1f), 0, retailValueStr.length(), 0);

                SpannableString spanhours = new SpannableString(couponsAvailableStr);
                spanhours.setSpan(new StyleSpan(Typeface.BOLD), 0, couponsAvailableStr.length(), 0);
                spanhours.setSpan(new RelativeSizeSpan(1.1f), 0, couponsAvailableStr.length(), 0);

                SpannableString currencySpan = new SpannableString(currencyStr);
                currencySpan.setSpan(new RelativeSizeSpan(0.85f), 0, currencyStr.length(), 0);

                final int totalNumberLength = retailValueStr.length() + couponsAvailableStr.length();

                // pad between the value and the availability text to align the columns
                int suitableSpaces = 17 - totalNumberLength + (8 - currencyStr.length());
                if (suitableSpaces < 1) {
                    suitableSpaces = 1;
                }

                StringBuilder spacesBuilder = new StringBuilder();
                for (int index = 0; index < suitableSpaces; index++) {
                    spacesBuilder.append("  ");
                }
                String availStr = spacesBuilder.toString() + context.getString(R.string.offers_available_coupons_text) + " ";
                SpannableString availSpan = new SpannableString(availStr);
                availSpan.setSpan(new RelativeSizeSpan(0.9f), 0, availStr.length(), 0);


                ret = TextUtils.concat(currencySpan, spanday, availSpan, spanhours);


            } catch (Exception ex) {
                Utils.printException(ex, LOG);
            }
        }
        return ret;
    }
}
