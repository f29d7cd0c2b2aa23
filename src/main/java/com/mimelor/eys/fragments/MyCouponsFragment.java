/*
 * Shows coupons in two lists, new and used, with merchant, campaign-type and history filters plus
 * a text search. loadContentInBackground reloads both lists from the client data manager, sorting
 * new coupons by id and used coupons by time, and works out location distances. loadView then
 * selects a list by calling onClick with a tab button, which runs updateCoupons: the tab's list is
 * filtered on a worker thread by filterCouponsList and installed on the UI thread as mCoupons with
 * a fresh MyCouponsAdappter, unless a newer update has overtaken it. Picker fragments return
 * filter choices through onActivityResult, which sets the filter fields and reruns updateCoupons;
 * the adapter's Filter narrows mCoupons further as the user types, and a tapped row opens that
 * coupon's details. Static helpers build the styled status and expiry labels.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the row-tap listener for the list (onItemClick) and as the click listener for the
 * two tab buttons and three filter buttons (onClick); the search button gets its own listener in
 * initializeView.
 */
public class MyCouponsFragment extends MimelorFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    public MyCouponsFragment() {
        super(R.layout.my_coupons);
    }

    protected ListView mListView;
    protected Button mUsedCouponsBtn;
    protected Button mNewCouponsBtn;

    private Button btnFilterMerchants;
    private Button btnFilterType;
    private Button btnFilterHistory;

    /**
     * Maps a location id to its distance from the stored latitude and longitude. It is filled in
     * loadContentInBackground only when those coordinates are usable, and stays null otherwise.
     */
    private SparseArray<Float> lstLocationsDistances;
    /**
     * Maps a campaign id to the nearest usable distance among that campaign's locations, or -1
     * when none of them has one; rebuilt by computeCampaignsNearestDistance.
     */
    private SparseArray<Float> lstCampaignsDistances;

    /**
     * Source lists sorted by sortDefaultsCoupons: new coupons by id, highest first, used coupons
     * by time, latest first. Filtering never changes them, because filterCouponsList works on a
     * copy.
     */
    private ArrayList<SCoupon> lstNewCoupons;
    private ArrayList<SCoupon> lstUsedCoupons;

    /**
     * The list that the adapter and onItemClick index into. updateCoupons replaces it with the
     * tab's filtered list, and the search Filter replaces it with a narrowed subset, both on the
     * UI thread.
     */
    protected ArrayList<SCoupon> mCoupons;

    /**
     * Bundle flags telling MerchantSelectFragment whether the merchant choice is for the used list
     * or the new list.
     */
    public static final String SHOW_USED_COUPONS_MERCHANT_SELECT_FRAGMENT = "UsedCoupons:ShowMerchantSelect";

    public static final String SHOW_NEW_COUPONS_MERHCANT_SELECT_FRAGMENT = "NewCoupons:ShowMerchantSelect";

    /**
     * Static, so it is shared by every instance of this fragment; null means no type filtering,
     * and initializeView resets it to null.
     */
    public static SCampaign.Type mCouponTypeFilter = null;

    /**
     * Applied only while the used list is showing; REDEEMED also admits REDEEMED_OFFLINE coupons.
     * Null means no history filtering.
     */
    public static SCoupon.CouponStatus mHistoryFitler = null;

    /**
     * Bundle key carrying the chosen merchant's id to the type and history pickers.
     */
    public static final String MERCHANT_ID_PARAMS = "MyCouponsFragment:MerchantIdParams";

    public static final String SHOW_TYPE_SELECT_FRAGMENT = "MyCouponsFragment:ShowTypeSelect";

    /**
     * Bundle key carrying isShowingNewCouponList to the type and history pickers.
     */
    public static final String IS_NEW_COUPONS_PARAMS = "MyCouponsFragment:IsNewCouponsParams";

    public static final String SHOW_HISTORY_SELECT_FRAGMENT = "MyCouponsFragment:ShowHistorySelect";

    /**
     * Set from MerchantSelectFragment's stored choice after a merchant result; null means coupons
     * of all merchants are kept.
     */
    private SMerchant mMerchantFilter;

    /**
     * True while the new list is selected. It decides which source list is refiltered after a
     * filter change, and whether filterCouponsList applies the history filter.
     */
    private boolean isShowingNewCouponList = true;

    /**
     * Incremented on the UI thread for every list update. Only the latest update is applied.
     */
    private int mUpdateGeneration = 0;

    /**
     * Adapter over the outer mCoupons list. Each instance copies mCoupons into filteredCoupons
     * when built, so the search Filter always narrows from the list that was current when
     * updateCoupons installed it, not from an earlier search result.
     */
    public class MyCouponsAdappter extends BaseAdapter implements Filterable {

        /**
         * Caches loaded images in memory and on disc, and shows the default drawable both while
         * loading and after a failure.
         */
        private DisplayImageOptions imgDisplayOptions;

        @Override
        public int getCount() {
            // Reads the outer field, so once a search result is assigned to mCoupons the row count
            // follows it on the next notifyDataSetChanged.
            return mCoupons.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private MyCouponsAdappter() {
            imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                    .showImageOnLoading(R.drawable.n_image_default).showImageOnFail(R.drawable.n_image_default).build();
            // Copied after updateCoupons has assigned mCoupons, so this is the tab's filtered list
            // that an empty search query brings back.
            filteredCoupons = new ArrayList<SCoupon>(mCoupons);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, and a reused row still carries the previous coupon's text, tags
            // and visibility, so clearContent runs before any new content is set.
            MimelorViewFactory.OffersListingRow row = null;
            if (convertView == null) {
                row = new MimelorViewFactory.OffersListingRow(getActivity());
            } else {
                row = (MimelorViewFactory.OffersListingRow) convertView;
            }

            row.clearContent();
            // A position past the end of mCoupons gets a row whose main container is hidden
            // instead of an index error.
            if (position >= mCoupons.size()) {
                row.rlMainContainer.setVisibility(View.GONE);
            } else {
                SCampaign campaign = null;
                SCoupon coupon = mCoupons.get(position);
                if (coupon != null && coupon.getCampaignId() != null) {
                    // The campaign, and below it the merchant, are looked up per row by id through
                    // the client data manager; a coupon without a campaign id leaves campaign null
                    // and the row content hidden.
                    campaign = getClientDataManager().getCampaignById(getActivity(), coupon.getCampaignId());
                }
                row.setBackgroundColor(getResources().getColor(R.color.color_248_228_228_dark_pink));

                if (campaign != null) {
                    // The star marks reward campaigns; INVISIBLE instead of GONE keeps the same
                    // row layout for other campaign types.
                    if (campaign.getType() == SCampaign.Type.REWARD) {
                        row.mStarIcon.setVisibility(View.VISIBLE);
                    } else {
                        row.mStarIcon.setVisibility(View.INVISIBLE);
                    }

                    SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), campaign.getMerchantId());

                    if (merchant != null) {
                        row.mTitleTextView.setText(merchant.getName());
                    }
                    row.mDescTextView.setText(campaign.getName());

                    // Clearing the tag first means that a row whose campaign has no images rejects
                    // any delayed load still pending for the image it showed before it was
                    // recycled.
                    row.mOfferImageView.setTag(null);
                    if (campaign.getImages().length > 0) {
                        loadCampaignImage(row.mOfferImageView, campaign.getImages()[0]);
                    }

                    // Redeemed and expired coupons show their dated status in the expired view, or
                    // a plain status word when getCouponTimeStatusString returns null; other
                    // statuses put the redeem-by date in the date view, or hide that view when
                    // there is no date.
                    if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED
                            || coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) {
                        CharSequence dateText = getCouponTimeStatusString(getActivity(), coupon, campaign);
                        if (dateText != null) {
                            row.mExpiredTextView.setText(dateText);
                        } else {
                            row.mExpiredTextView.setText(getString(R.string.redeemed_text));
                        }
                    } else if (coupon.getStatus() != null && coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
                        CharSequence dateText = getCouponTimeStatusString(getActivity(), coupon, campaign);
                        if (dateText != null) {
                            row.mExpiredTextView.setText(dateText);
                        } else {
                            row.mExpiredTextView.setText(getString(R.string.expired_text));
                        }
                    } else {
                        CharSequence remainingTime = getCouponTimeStatusString(getActivity(), coupon, campaign);
                        if (remainingTime != null) {
                            row.setDateVisible(true);
                            row.mDateTextView.setText(remainingTime);
                        } else {
                            row.setDateVisible(false);
                        }
                    }

                    // Only NEW turns the tag on; for other statuses it stays as clearContent left
                    // it.
                    if (coupon.getStatus() == SCoupon.CouponStatus.NEW) {
                        row.setNewTagVisible(true);
                    }

                    // The discount badge appears only for transactional and zero-dollar-buy
                    // subtypes that supply a discount string, shown as SAVE with the discount on
                    // the next line.
                    if (campaign.getSubType() == SCampaign.SubType.TRANSACTIONAL
                            || campaign.getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR) {
                        String disStr = campaign.getDiscountString();
                        if (disStr != null) {
                            row.mDiscountTextView.setText("SAVE\n" + disStr);
                            row.setDiscountViewVisible(true);
                        }
                    }

                    // Expired coupons get the expired styling, redeemed ones (online or offline)
                    // the redeemed tag; other statuses get neither.
                    if (coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
                        row.setExpiredCoupon(true);
                    } else if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED
                            || coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) {
                        row.setRedeemedTagVisible(true);
                    }
                } else {
                    // A coupon whose campaign cannot be found is kept as a row with its content
                    // hidden.
                    row.rlMainContainer.setVisibility(View.GONE);
                }
            }
            return row;
        }

        /**
         * Shows the image straight from the memory cache when it is there. Otherwise it shows the
         * default drawable and, after a one-second pause on a new thread, asks the image loader on
         * the UI thread, through View.post, to display it.
         */
        private void loadCampaignImage(final ImageView imageView, final String imageUrl) {
            // The tag records which URL this view currently wants; the delayed load compares
            // against it, so a recycled row never receives another row's image.
            imageView.setTag(imageUrl);
            List<Bitmap> lstBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance()
                    .getMemoryCache());
            // Only the first cached bitmap for the URL is used.
            if (lstBitmaps != null && lstBitmaps.size() > 0) {
                if (lstBitmaps.get(0) != null) {
                    imageView.setImageBitmap(lstBitmaps.get(0));
                }
            } else {
                imageView.setImageResource(R.drawable.n_image_default);

                // Wait briefly, then start the load on the view's thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The pause happens off the UI thread; an interrupt only ends it
                            // early, and the load still goes ahead.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: if a row is rebound from coupon A to coupon B within
                                // that second, it now carries B's URL, so A's pending load returns
                                // here without touching the view.
                                if (!imageUrl.equals(imageView.getTag())) return;
                                getImageLoaderWithConfig().displayImage(imageUrl, imageView, imgDisplayOptions,
                                        new SimpleImageLoadingListener() {

                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                // Redraws the list once the bitmap has loaded, so
                                                // rows showing this URL rebind and take the
                                                // memory-cache branch above.
                                                notifyDataSetChanged();
                                            }

                                        });

                            }
                        });
                    }
                }).start();
            }
        }

        /**
         * The copy of mCoupons taken when this adapter was built; every search starts from it.
         */
        protected ArrayList<SCoupon> filteredCoupons;

        @SuppressLint("DefaultLocale")
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter delivers results on the UI thread, so replacing mCoupons here stays
                    // in step with getCount and getView.
                    mCoupons = (ArrayList<SCoupon>) results.values;
                    mAdapter.notifyDataSetChanged();

                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Lowercased with the default locale, as are the campaign names, descriptions
                    // and category names, so those matches ignore case.
                    String searchWord = constraint.toString().toLowerCase(Locale.getDefault());
                    ArrayList<SCoupon> values = null;
                    try {
                        // An empty query returns a copy of the full snapshot, so clearing the
                        // search box brings back every coupon the tab filters allowed.
                        if (searchWord == null || searchWord.length() == 0) {
                            values = new ArrayList<SCoupon>(filteredCoupons);
                        } else {
                            // Iterates over its own copy of the snapshot and collects matches in a
                            // new list, leaving filteredCoupons unchanged.
                            ArrayList<SCoupon> lstCoupons = new ArrayList<SCoupon>(filteredCoupons);
                            ArrayList<SCoupon> lstMatchItems = new ArrayList<SCoupon>();

                            int count = lstCoupons.size();
                            for (int i = 0; i < count; i++) {
                                SCoupon coupon = lstCoupons.get(i);
                                SCampaign campaign = getClientDataManager().getCampaignById(getActivity(),
                                        coupon.getCampaignId());

                                // A coupon whose campaign cannot be found never matches a
                                // non-empty query.
                                if (campaign != null) {
                                    SMerchant merchant = getClientDataManager().getMerchantById(getActivity(),
                                            campaign.getMerchantId());

                                    // Fields are tried in order, and the first one containing the
                                    // query adds the coupon: campaign name, description, merchant
                                    // name, then any category name. Example: query pizza against a
                                    // campaign named Free Pizza Friday matches on the name, and
                                    // the rest are skipped.
                                    String campaignName = campaign.getName().toLowerCase(Locale.getDefault());
                                    if (campaignName.contains(searchWord)) {
                                        lstMatchItems.add(coupon);
                                        continue;
                                    }

                                    String campaignDescription = campaign.getDescription() != null ? campaign
                                            .getDescription().toLowerCase(Locale.getDefault()) : null;
                                    if (campaignDescription != null && campaignDescription.contains(searchWord)) {
                                        lstMatchItems.add(coupon);
                                        continue;
                                    }

                                    String merchantName = merchant != null && merchant.getName() != null ? merchant.getName().toLowerCase()
                                            : null;
                                    if (merchantName != null && merchantName.contains(searchWord)) {
                                        lstMatchItems.add(coupon);
                                        continue;
                                    }

                                    // Category ids are resolved one by one; the loop below skips
                                    // lookups that return null or a category without a name.
                                    Integer[] lstCategoryIds = campaign.getCategoryIds();
                                    ArrayList<SCategory> lstCategories = new ArrayList<SCategory>();
                                    for (int index = 0; index < lstCategoryIds.length; index++) {
                                        SCategory category = getClientDataManager().getCategoryById(getActivity(),
                                                lstCategoryIds[index]);
                                        lstCategories.add(category);
                                    }

                                    boolean gotMatchingCategory = false;
                                    for (SCategory category : lstCategories) {
                                        if (category == null || category.getName() == null) {
                                            continue;
                                        }
                                        String categoryName = category.getName().toLowerCase(Locale.getDefault());
                                        if (categoryName.contains(searchWord)) {
                                            gotMatchingCategory = true;
                                            break;
                                        }
                                    }

                                    if (gotMatchingCategory) {
                                        lstMatchItems.add(coupon);
                                    }
                                }
                            }

                            values = lstMatchItems;
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = values;
                    return filterResults;
                }
            };

            return filter;
        }

    }

    /**
     * Rebuilt on every updateCoupons pass. The search watcher calls through this field, so typing
     * always filters the adapter currently attached to the list.
     */
    private MyCouponsAdappter mAdapter;

    private ImageButton mSeachButton;
    private EditText mSearchEditText;
    private TextWatcher mSearchWatcher;

    /**
     * Created on first use and shared by every call to the static label helpers; its locale is the
     * default at that moment.
     */
    private static DateFormat mDateFormatter;

    private static DateFormat getDateFormatorddMMMyyy() {
        if (mDateFormatter == null) {
            mDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        }
        return mDateFormatter;
    }

    /**
     * Reloads both source lists from the client data manager, each falling back to an empty list
     * if reading it throws, then sorts them. It assigns new list objects instead of changing the
     * old ones, so an adapter or filter pass already holding the old lists is not affected.
     */
    private void sortDefaultsCoupons() {
        LOG.info("sortCoupons");
        try {
            lstNewCoupons = new ArrayList<SCoupon>(getClientDataManager().getAllNewCoupons(getActivity()));
        } catch (Exception e) {
            lstNewCoupons = new ArrayList<SCoupon>();
        }
        try {
            lstUsedCoupons = new ArrayList<SCoupon>(getClientDataManager().getAllUsedCoupons(getActivity()));
        } catch (Exception e) {
            lstUsedCoupons = new ArrayList<SCoupon>();
        }

        try {
            // Example: ids 4, 9, 7 sort to 9, 7, 4. If either id is null the exception is
            // swallowed and the comparator answers 1 for that pair.
            Collections.sort(lstNewCoupons, new Comparator<SCoupon>() {
                @Override
                public int compare(SCoupon lhs, SCoupon rhs) {
                    int result = 1;
                    try {
                        Integer lhsid = lhs.getId();

                        result = Integer.valueOf(rhs.getId()).compareTo(lhsid);
                    } catch (Exception e) {
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        try {
            // Compares millisecond timestamps, latest first; when either coupon has no time, the
            // comparator answers 1 for that pair.
            Collections.sort(lstUsedCoupons, new Comparator<SCoupon>() {
                @Override
                public int compare(SCoupon lhs, SCoupon rhs) {
                    int result = 1;
                    try {
                        Date ldate = lhs.getTime();
                        Long lhsid = ldate.getTime();
                        Date rdate = rhs.getTime();

                        result = Long.valueOf(rdate.getTime()).compareTo(lhsid);
                    } catch (Exception e) {
                    }
                    return result;
                }
            });

        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Needs lstLocationsDistances from loadContentInBackground; without it, or without campaigns,
     * the result is left null. Campaigns with no location ids get no entry.
     */
    private void computeCampaignsNearestDistance(ArrayList<SCampaign> campaigns) {
        LOG.info("computeCampaignsNearestDistance");
        try {
            lstCampaignsDistances = null;
            if (lstLocationsDistances != null && campaigns != null) {
                lstCampaignsDistances = new SparseArray<Float>();
                for (SCampaign c : campaigns) {
                    Integer[] locIds = c.getLocationIds();
                    if (locIds != null) {
                        float nearestDistance = Float.MAX_VALUE;
                        for (Integer lid : locIds) {
                            Float locDistance = lstLocationsDistances.get(lid);
                            // Distances that are missing, -1 or exactly 0 are ignored. Example:
                            // locations at 2.5, 0 and 1.2 give 1.2; if every distance is ignored,
                            // MAX_VALUE remains and is stored as -1.
                            if (locDistance != null && locDistance != -1 && locDistance != 0) {
                                if (locDistance < nearestDistance) {
                                    nearestDistance = locDistance;
                                }
                            }
                        }

                        if (nearestDistance == Float.MAX_VALUE) {
                            nearestDistance = -1;
                        }

                        lstCampaignsDistances.put(c.getId(), nearestDistance);
                    }
                }
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Shows the expiry-alerts prompt only when signed in, the stored flag is still false and the
     * COUPON_EXPIRY preference is off, then commits the flag as true so later visits skip it. Mode
     * 0 is Context.MODE_PRIVATE. Failures are rethrown wrapped, and loadView's catch logs them.
     */
    private void showTurnOnExpiryAlertsIfOffDialog() throws Exception {
        LOG.info("showTurnOnExpiryAlertsIfOffDialog");
        if (getClientDataManager().isSignedIn(getActivity())) {
            SharedPreferences settings;
            try {
                settings = getActivity().getSharedPreferences("MyCouponsPrefsFile", 0);
                // The flag defaults to false, so a missing key counts as not yet shown.
                boolean notfirstlunch = settings.getBoolean("firstlunchMyCoupons", false);
                if (!notfirstlunch
                        && !getClientDataManager().isPreferenceEnable(getActivity(), SUser.Preference.COUPON_EXPIRY)) {
                    Utils.showAlertDialog(false, getActivity(), null, Constants.Defaults.EXPIRY_ALERTS_TURN_ON_MSG
                            .getValue(getActivity()), null);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("firstlunchMyCoupons", true);
                    editor.commit();
                }
            } catch (Exception e) {
                throw new Exception(e);
            }
        }
    }

    /**
     * Filtering runs on a worker thread because it looks up a campaign for each coupon, and the
     * adapter swap then runs on the UI thread. Example: two quick tab taps start generations 3 and
     * 4; if 3 finishes filtering last, its result is dropped because mUpdateGeneration is already
     * 4.
     */
    private void updateCoupons(final ArrayList<SCoupon> coupons) throws Exception {
        LOG.info("updateCoupons");
        // Taken before the thread starts, so each update carries its own number for the check on
        // the UI thread.
        final int generation = ++mUpdateGeneration;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // A null source list leaves mCoupons as it was, and the adapter is rebuilt from
                // that previous list. mCoupons, which the adapter reads, changes on the UI thread.
                final ArrayList<SCoupon> filtered = coupons != null ? filterCouponsList(coupons) : null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mUpdateGeneration) {
                            return;
                        }
                        if (filtered != null) {
                            mCoupons = filtered;
                        }
                        // A null mCoupons detaches the adapter. Otherwise a new adapter is made
                        // each time, so its filteredCoupons copy matches the list just installed.
                        if (mCoupons == null) {
                            mListView.setAdapter(null);
                        } else {
                            mAdapter = new MyCouponsAdappter();
                            mListView.setAdapter(mAdapter);
                        }
                    }
                });

            }
        });
        thread.start();
    }

    /**
     * Applies the filters in order: merchant, then campaign type, then, on the used list only,
     * history status. It always works on a copy of its input, so removals never reach
     * lstNewCoupons or lstUsedCoupons.
     */
    private ArrayList<SCoupon> filterCouponsList(ArrayList<SCoupon> lstCoupons) {
        ArrayList<SCoupon> result = new ArrayList<SCoupon>();
        ArrayList<SCoupon> lstCouponsTamps = new ArrayList<SCoupon>(lstCoupons);

        if (mMerchantFilter != null) {
            for (SCoupon coupon : lstCouponsTamps) {
                SCampaign campaign = getClientDataManager().getCampaignById(getActivity(), coupon.getCampaignId());
                // A coupon is kept when its campaign's merchant id equals the chosen merchant's
                // id; coupons whose campaign cannot be found are dropped.
                if (campaign != null && campaign.getMerchantId().intValue() == mMerchantFilter.getId()) {
                    result.add(coupon);
                }
            }

        } else {
            result = lstCouponsTamps;
        }

        if (mCouponTypeFilter != null) {
            for (int index = 0; index < result.size(); index++) {
                SCoupon coupon = result.get(index);
                SCampaign.Type couponType = coupon.getType();
                // remove(Object) deletes the first equal element and shifts the rest left, and
                // index-- makes the loop look again at the slot just vacated. Example: types [R,
                // C, R] filtered to R: at index 1 C is removed, the index steps back to 0, and the
                // next pass checks the R now at index 1.
                if (couponType != mCouponTypeFilter) {
                    result.remove(coupon);
                    index--;
                }
            }
        }

        // While the new list is showing, the history filter is ignored even if it is set.
        if (!isShowingNewCouponList) {
            if (mHistoryFitler != null) {
                for (int index = 0; index < result.size(); index++) {
                    SCoupon coupon = result.get(index);
                    SCoupon.CouponStatus couponType = coupon.getStatus();
                    // REDEEMED keeps online and offline redemptions, EXPIRED keeps only expired
                    // coupons, and any other filter value keeps everything.
                    if (mHistoryFitler == SCoupon.CouponStatus.REDEEMED) {
                        if (couponType != SCoupon.CouponStatus.REDEEMED && couponType != SCoupon.CouponStatus.REDEEMED_OFFLINE) {
                            result.remove(coupon);
                            index--;
                        }
                    } else if (mHistoryFitler == SCoupon.CouponStatus.EXPIRED) {
                        if (couponType != SCoupon.CouponStatus.EXPIRED) {
                            result.remove(coupon);
                            index--;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onChangeLocation() {
        // Only logs; the distance maps are not recomputed on a location change.
        LOG.info("onChangeLocation");
    }

    /**
     * Binds the views and listeners, resets the pickers' first-open state and the static type and
     * history filters, and wires the search toggle. Failures in either block are logged and not
     * thrown.
     */
    @Override
    protected void initializeView() {

        try {
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
            setTitle("My Coupons");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        LOG.info("initializeView");
        try {
            mListView = (ListView) getView().findViewById(R.id.lvMyCouponsList);
            mUsedCouponsBtn = (Button) getView().findViewById(R.id.usedCouponsBtn);
            mUsedCouponsBtn.setOnClickListener(this);
            mNewCouponsBtn = (Button) getView().findViewById(R.id.newCouponsBtn);
            mNewCouponsBtn.setOnClickListener(this);
            mListView.setOnItemClickListener(this);
            btnFilterMerchants = (Button) getView().findViewById(R.id.btnCouponRetailersFilter);
            btnFilterType = (Button) getView().findViewById(R.id.btnCouponTypeFilter);
            btnFilterHistory = (Button) getView().findViewById(R.id.btnCouponHistoryFilter);

            btnFilterMerchants.setOnClickListener(this);
            btnFilterType.setOnClickListener(this);
            btnFilterHistory.setOnClickListener(this);

            MerchantSelectFragment.setOpenFirstTime();
            CampaignTypeSelectFragment.setOpenFirstTime();
            CouponHistorySelectFragment.setOpenFirstTime();

            mCouponTypeFilter = null;
            mHistoryFitler = null;

            mSearchEditText = (EditText) getView().findViewById(R.id.edCouponsSearch);
            // The search box starts hidden; the search button toggles it.
            mSearchEditText.setVisibility(View.GONE);

            mSeachButton = (ImageButton) getView().findViewById(R.id.searchImageButton);
            mSeachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding plays the narrowing animation first and sets GONE only when it ends,
                    // so the box stays visible while it animates; showing sets VISIBLE before the
                    // extend animation starts.
                    if (mSearchEditText.getVisibility() == View.VISIBLE) {
                        hideKeyboard();
                        Animation narrowAnimation = AnimationUtils
                                .loadAnimation(getActivity(), R.anim.search_bar_narrow_anim);
                        narrowAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                mSearchEditText.setVisibility(View.GONE);
                            }
                        });
                        mSearchEditText.startAnimation(narrowAnimation);

                    } else {
                        LOG.info("input search was gone --> make it visible");
                        Animation extendAnimation = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.search_bar_extend_anim);
                        mSearchEditText.setVisibility(View.VISIBLE);
                        mSearchEditText.startAnimation(extendAnimation);
                    }
                }
            });

        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    /**
     * Off the UI thread: reloads and sorts both lists, then, when the stored coordinates are
     * usable, computes per-location and per-campaign distances. Any exception is logged.
     */
    @Override
    protected void loadContentInBackground() {
        LOG.info("loadContentInBackground");
        try {
            sortDefaultsCoupons();

            Double lat = getClientDataManager().getLatitude();
            Double lng = getClientDataManager().getLongitude();

            // Coordinates that are null, 0 or -1 count as unknown, and the distance maps then keep
            // whatever they held before.
            if (lat != null && lng != null && lat != 0 && lng != 0 && lat != -1 && lng != -1) {
                lstLocationsDistances = new SparseArray<Float>();
                ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
                for (SLocation l : locations) {
                    try {
                        Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates()
                                .getLongitude());
                        // Only non-negative distances are stored; a location whose distance
                        // calculation throws is logged and skipped while the loop goes on.
                        if (dist != null && dist >= 0) {
                            lstLocationsDistances.put(l.getId(), dist);
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                }
            }
            if (lstLocationsDistances != null) {
                computeCampaignsNearestDistance(getClientDataManager().getAllActiveCampaigns(getActivity()));
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Selects a list by calling onClick directly with a tab button, which also starts
     * updateCoupons. A true INTENT_PARAM_COUPON_TYPE argument opens the used list; otherwise the
     * new list opens, the expiry prompt may appear, and the search watcher is attached.
     */
    @Override
    protected void loadView() {
        LOG.info("loadView");
        try {
            if (getArguments() != null && getArguments().containsKey("INTENT_PARAM_COUPON_TYPE")
                    && getArguments().getBoolean("INTENT_PARAM_COUPON_TYPE")) {
                onClick(mUsedCouponsBtn);
            } else {
                onClick(mNewCouponsBtn);
                showTurnOnExpiryAlertsIfOffDialog();
                // Removing the previous watcher before adding the new one keeps a single watcher
                // when refreshView runs loadView again.
                mSearchEditText.removeTextChangedListener(mSearchWatcher);
                mSearchEditText.addTextChangedListener(mSearchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Typing before the first update has installed an adapter is ignored.
                        if (mAdapter != null) {
                            mAdapter.getFilter().filter(s);
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    protected boolean shouldUpdateContent() {
        return true;
    }

    /**
     * Without a network it skips the sync and reports no update; otherwise it returns what
     * updateCouponsSynchronusly reports, or false if that throws.
     */
    @Override
    protected boolean updateContentInBackground() {
        LOG.info("updateContentInBackground");
        boolean updated = false;
        if (!Utils.isNetworkAvailable(getActivity())) {
            return updated;
        }
        try {
            updated = getClientDataManager().updateCouponsSynchronusly(getActivity());
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        return updated;
    }

    /**
     * Rereads and re-sorts both lists, then loadView reselects a tab, whose onClick refilters the
     * list with the current filters through updateCoupons.
     */
    @Override
    protected void refreshView() {
        LOG.info("refreshView");
        try {
            sortDefaultsCoupons();
            loadView();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Tab buttons switch lists; filter buttons open a picker fragment for a result, which arrives
     * in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        LOG.info("onClick");
        try {
            if (v == mNewCouponsBtn) {
                // The selected tab is disabled so it cannot be chosen again while showing, and the
                // other tab is enabled again and styled as unselected.
                v.setEnabled(false);
                mUsedCouponsBtn.setEnabled(true);

                v.setBackgroundColor(getResources().getColor(R.color.vietrf_pink_color));
                ((Button) v).setTextColor(getResources().getColor(R.color.white));

                mUsedCouponsBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
                mUsedCouponsBtn.setTextColor(getResources().getColor(R.color.white));

                isShowingNewCouponList = true;
                btnFilterHistory.setVisibility(View.VISIBLE);
                btnFilterHistory.setText(getString(R.string.history_filter_text));
                // isShowingNewCouponList is set before updateCoupons, because filterCouponsList
                // reads it on the worker thread to decide whether the history filter applies.
                updateCoupons(lstNewCoupons);
            } else if (v == mUsedCouponsBtn) {
                v.setEnabled(false);
                mNewCouponsBtn.setEnabled(true);

                v.setBackgroundColor(getResources().getColor(R.color.vietrf_pink_color));
                ((Button) v).setTextColor(getResources().getColor(R.color.white));

                mNewCouponsBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
                mNewCouponsBtn.setTextColor(getResources().getColor(R.color.white));

                isShowingNewCouponList = false;
                btnFilterHistory.setVisibility(View.VISIBLE);
                btnFilterHistory.setText(getString(R.string.history_filter_text));
                updateCoupons(lstUsedCoupons);
            } else if (v == btnFilterMerchants) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                bundle.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
                // Tells the merchant picker which list the choice is for.
                if (isShowingNewCouponList) {
                    bundle.putBoolean(SHOW_NEW_COUPONS_MERHCANT_SELECT_FRAGMENT, true);

                } else {
                    bundle.putBoolean(SHOW_USED_COUPONS_MERCHANT_SELECT_FRAGMENT, true);
                }
                MimelorFragmentActivity.fireFragmentIntentForResult(this, MerchantSelectFragment.class, bundle,
                        MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE);

            } else if (v == btnFilterType) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                // The chosen merchant's id goes along unless no merchant is chosen or its id is
                // -1; the flag for the list showing is always added.
                if (mMerchantFilter != null && mMerchantFilter.getId() != -1) {
                    bundle.putInt(MERCHANT_ID_PARAMS, mMerchantFilter.getId());
                }
                bundle.putBoolean(IS_NEW_COUPONS_PARAMS, isShowingNewCouponList);
                MimelorFragmentActivity.fireFragmentIntentForResult(this, CampaignTypeSelectFragment.class, bundle,
                        CampaignTypeSelectFragment.CAMPAIGN_TYPE_SELECT_REQUEST_CODE);
            } else if (v == btnFilterHistory) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
                if (mMerchantFilter != null && mMerchantFilter.getId() != -1) {
                    bundle.putInt(MERCHANT_ID_PARAMS, mMerchantFilter.getId());
                }
                bundle.putBoolean(IS_NEW_COUPONS_PARAMS, isShowingNewCouponList);
                MimelorFragmentActivity.fireFragmentIntentForResult(this, CouponHistorySelectFragment.class, bundle,
                        CouponHistorySelectFragment.HISTORY_SELECT_REQUEST_CODE);
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LOG.info("onItemclick: " + position);

        SCampaign campaign = null;
        try {
            // position indexes mCoupons, the list the attached adapter shows, including any search
            // narrowing. Tapping a row whose coupon or campaign is missing does nothing.
            SCoupon coupon = mCoupons.get(position);
            if (coupon != null && coupon.getCampaignId() != null) {
                campaign = getClientDataManager().getCampaignById(getActivity(), coupon.getCampaignId());
            }
            if (campaign != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("CAMPAIGN_ID", campaign.getId());
                bundle.putInt("COUPON_ID", coupon.getId());
                // The details screen receives both the campaign id and the coupon id.
                MimelorFragmentActivity.fireFragmentIntent(getActivity(), CouponDetailsFragment.class, bundle);
            }
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LOG.info("onStart");
        try {
            TrackingUtils.trackViewName(getActivity(), "Coupon Listing");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Builds a two-part label: a smaller status word (REDEEMED, EXPIRED, or REDEEM BY for any
     * other status) followed by the date in bold, in dd MMM yyyy form. Redeemed coupons use the
     * coupon time, all others the expiration time. Returns null when that date is missing or fails
     * to format, and an empty string if anything else throws.
     */
    public static CharSequence getCouponTimeStatusString(Context context, SCoupon coupon, SCampaign couponCampaign) {
        String str1 = null;
        String str2 = null;
        CharSequence couponTimeStatusString = "";
        try {
            if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED
                    || coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) {
                if (coupon.getTime() != null) {
                    try {
                        DateFormat formatter = getDateFormatorddMMMyyy();
                        str1 = formatter.format(coupon.getTime());
                        str2 = "REDEEMED ";
                    } catch (Exception e) {
                    }
                }
            } else if (coupon.getStatus() != null && coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
                if (coupon.getCouponExpirationTime() != null) {
                    try {
                        DateFormat formatter = getDateFormatorddMMMyyy();
                        str1 = formatter.format(coupon.getCouponExpirationTime());
                        str2 = "EXPIRED ";
                    } catch (Exception e) {
                    }
                }
            } else {

                Date endDate = coupon.getCouponExpirationTime();
                if (endDate != null) {
                    try {
                        DateFormat formatter = getDateFormatorddMMMyyy();
                        // endDate.getTime() is a millisecond long; DateFormat.format(Object)
                        // accepts a Number and formats it as that instant.
                        str1 = formatter.format(endDate.getTime());
                        str2 = "REDEEM BY ";
                    } catch (Exception e) {
                    }
                }
            }
            if (str1 != null && str2 != null) {

                SpannableString span1 = new SpannableString(str2);
                SpannableString span2 = new SpannableString(str1);

                // The status word is drawn at 0.83 of the text size and the date in bold, then
                // both are joined into one CharSequence.
                span1.setSpan(new RelativeSizeSpan(0.83f), 0, str2.length(), 0);
                span2.setSpan(new StyleSpan(Typeface.BOLD), 0, str1.length(), 0);
                couponTimeStatusString = TextUtils.concat(span1, span2);
                return couponTimeStatusString;
            } else {
                return null;
            }
        } catch (Exception e) {
            return couponTimeStatusString;
        }
    }

    /**
     * Builds EXPIRES followed by days and hours left until the coupon's expiration time. A null or
     * already expired coupon gives the plain text Expired. Labels are drawn at 0.7 size, numbers
     * bold at 0.95. Errors are logged and leave an empty string.
     */
    public static CharSequence getCouponRemainingTime(Context context, SCoupon coupon) {

        CharSequence sequence = "";

        if (coupon == null || coupon.isCouponExpired()) {
            sequence = "Expired";
        } else {
            Logger LOG = LoggerFactory.getLogger(context.getClass());
            try {
                Date startDate = new Date();
                Date endDate = coupon.getCouponExpirationTime();

                Calendar calendar1 = Calendar.getInstance();
                Calendar calendar2 = Calendar.getInstance();

                calendar1.setTime(startDate);
                calendar2.setTime(endDate);

                long milliseconds1 = calendar1.getTimeInMillis();
                long milliseconds2 = calendar2.getTimeInMillis();
                // Example: 50 hours left gives diffDays 2 and remaining hours 50 − 48 = 2, so
                // EXPIRES 2 DAYS 2 HRS; 25 hours gives 1 DAY 1 HR. Integer division truncates, so
                // minutes are dropped.
                long diff = milliseconds2 - milliseconds1;
                long diffHours = diff / (60 * 60 * 1000);
                long diffDays = diff / (24 * 60 * 60 * 1000);
                String daysStr;
                String hrsStr;
                String strEx;

                // Only a count of exactly one takes the singular.
                if (diffDays != 1) {
                    daysStr = " DAYS";
                } else
                    daysStr = " DAY";
                if (diffHours - 24 * diffDays != 1) {
                    hrsStr = " HRS";
                } else
                    hrsStr = " HR";

                strEx = "EXPIRES ";
                SpannableString span1 = new SpannableString(daysStr);
                SpannableString span2 = new SpannableString(hrsStr);
                SpannableString spanEx = new SpannableString(strEx);

                span1.setSpan(new RelativeSizeSpan(0.7f), 0, daysStr.length(), 0);
                span2.setSpan(new RelativeSizeSpan(0.7f), 0, hrsStr.length(), 0);
                spanEx.setSpan(new RelativeSizeSpan(0.7f), 0, strEx.length(), 0);
                String str2;
                String str3;
                str2 = Long.toString(diffDays);
                str3 = " " + Long.toString(diffHours - 24 * diffDays);
                SpannableString spanDay = new SpannableString(str2);

                spanDay.setSpan(new StyleSpan(Typeface.BOLD), 0, str2.length(), 0);
                spanDay.setSpan(new RelativeSizeSpan(0.95f), 0, str2.length(), 0);

                SpannableString spanHours = new SpannableString(str3);

                spanHours.setSpan(new StyleSpan(Typeface.BOLD), 0, str3.length(), 0);
                spanHours.setSpan(new RelativeSizeSpan(0.95f), 0, str3.length(), 0);
                sequence = TextUtils.concat(spanEx, spanDay, span1, spanHours, span2);
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        return sequence;
    }

    /**
     * Picker results are applied only on RESULT_OK; each one then refilters the source list of the
     * tab showing through updateCoupons.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE) {
                // The merchant is read from MerchantSelectFragment's stored choice, not from the
                // result Intent.
                mMerchantFilter = MerchantSelectFragment.getCurrentMerchant(getActivity());

                if (mMerchantFilter != null) {
                    btnFilterMerchants.setText(mMerchantFilter.getName());
                } else {
                    btnFilterMerchants.setText(getString(R.string.retailers_filter_text));
                }

                // A merchant choice clears the type and history filters, their button texts, and
                // their pickers' selected indexes (set to -1).
                mCouponTypeFilter = null;
                btnFilterType.setText(getString(R.string.campaign_type_filter_text));
                CampaignTypeSelectFragment.mSelectedType = -1;
                mHistoryFitler = null;
                btnFilterHistory.setText(getString(R.string.history_filter_text));
                CouponHistorySelectFragment.mSelectedType = -1;
                try {
                    if (isShowingNewCouponList) {
                        updateCoupons(lstNewCoupons);
                    } else {
                        updateCoupons(lstUsedCoupons);
                    }
                } catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            } else if (requestCode == CampaignTypeSelectFragment.CAMPAIGN_TYPE_SELECT_REQUEST_CODE) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("CampaignTypeSelectFragment:SelectedTypeBack")) {
                    int selectedTypeIndex = bundle.getInt("CampaignTypeSelectFragment:SelectedTypeBack");
                    // Index 0 clears the type filter. Any other index is mapped by comparing the
                    // returned name with the rewards and offers strings. A result without the
                    // index key changes nothing and skips the refilter.
                    if (selectedTypeIndex == 0) {
                        mCouponTypeFilter = null;
                        btnFilterType.setText(getString(R.string.campaign_type_filter_text));
                    } else {
                        if (bundle.containsKey("CampaignTypeSelectFragment:SelectedTypeNameBack")) {
                            String typeName = bundle.getString("CampaignTypeSelectFragment:SelectedTypeNameBack");
                            if (typeName.equals(getString(R.string.rewards_lower_text))) {
                                mCouponTypeFilter = SCampaign.Type.REWARD;
                            } else if (typeName.equals(getString(R.string.offers_lower_text))) {
                                mCouponTypeFilter = SCampaign.Type.CAMPAIGN;
                            }
                            btnFilterType.setText(typeName);
                        }
                    }

                    try {
                        if (isShowingNewCouponList) {
                            updateCoupons(lstNewCoupons);
                        } else {
                            updateCoupons(lstUsedCoupons);
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                }
            } else if (requestCode == CouponHistorySelectFragment.HISTORY_SELECT_REQUEST_CODE) {
                Bundle bundle = data.getExtras();
                if (bundle != null && bundle.containsKey("CouponHistorySelectFragment:SelectedHistoryId")) {
                    int selectedHistoryIndex = bundle.getInt("CouponHistorySelectFragment:SelectedHistoryId");
                    // Same scheme as the type result: 0 clears the history filter, otherwise the
                    // returned name picks REDEEMED or EXPIRED and sets the button text to match.
                    if (selectedHistoryIndex == 0) {
                        mHistoryFitler = null;
                        btnFilterHistory.setText(getString(R.string.history_filter_text));
                    } else {
                        if (bundle.containsKey("CouponHistorySelectFragment:SelectedHistoryName")) {
                            String historyName = bundle.getString("CouponHistorySelectFragment:SelectedHistoryName");
                            if (historyName.equals(getString(R.string.redeemed_text))) {
                                mHistoryFitler = SCoupon.CouponStatus.REDEEMED;
                                btnFilterHistory.setText(getString(R.string.redeemed_text));
                            } else if (historyName.equals(getString(R.string.expired_text))) {
                                mHistoryFitler = SCoupon.CouponStatus.EXPIRED;
                                btnFilterHistory.setText(getString(R.string.expired_text));
                            }
                        }
                    }

                    try {
                        if (isShowingNewCouponList) {
                            updateCoupons(lstNewCoupons);
                        } else {
                            updateCoupons(lstUsedCoupons);
                        }
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                }
            }
        }
    }

}
