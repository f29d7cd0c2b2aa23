/*
 * Lists the active offers of type CAMPAIGN and lets the user narrow them by merchant, category and
 * zone tag, plus a free-text search. Filter choices come back through onActivityResult, which
 * updates the filter fields and calls updateContentsForCurrentSelection. That method queries the
 * data manager, drops expired campaigns and sorts the rest in getActiveCampaigns, then applies the
 * zone tag. The result goes into mCampaigns and a new OffersListingAdappter. The adapter's Filter
 * runs the typed search over mCampaigns and swaps mFilteredCampaigns, which the adapter's rows and
 * the item click handler both read.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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
import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works as the text watcher for the search box and as the click listener for the three filter
 * buttons and the search icon.
 */
public class OffersListingFragment extends MimelorFragment implements TextWatcher,View.OnClickListener{

	/**
	 * The list of offers; a header image may be added above the rows, which shifts click
	 * positions.
	 */
	protected ListView mListView;

	private Button btnMerchantFilter;
	private Button btnCategoryFilter;
	private Button btnZoneFilter;
	/**
	 * Active, sorted and zone-filtered campaigns for the current merchant and category; the search
	 * filter always starts from this list.
	 */
	protected ArrayList<SCampaign> mCampaigns;
	/**
	 * Rows currently shown; set by the adapter constructor to the same list as mCampaigns, then
	 * replaced by each search result.
	 */
	protected ArrayList<SCampaign> mFilteredCampaigns;
	protected EditText mInputSearch;
	/**
	 * Null while the list is being rebuilt, so search text changes and late filter results are
	 * ignored then.
	 */
	private OffersListingAdappter mAdapter;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Current filter choices; null means no filter of that kind.
	 */
	private SCategory mCategoryFilter;
	private SMerchant mMerchantFilter;
	private String mZoneFilter;
	private LinearLayout llSearchIcon;
	private LinearLayout mListHeader;
	
	private FrameLayout flInputSearch;
	
	HashMap<String, ArrayList<SCampaign>> mCampaignsFilter;

	/**
	 * Boolean bundle keys set to true when a selection screen is opened from this listing.
	 */
	public static final String SHOW_OFFERS_MERCHANT_SELECT_PARAMS = "OffersListingFragment:CallMerchantSelect";
	public static final String SHOW_OFFERS_CATEGORY_SELECT_PARAMS = "OffersListingFragment:CallCategorySelect";
	public static final String SHOW_OFFERS_ZONE_SELECT_PARAMS = "OffersListingFragment:CallZoneSelect";
	
	public OffersListingFragment() {
		super(R.layout.offers_listing);
	}


	@Override
	protected void onChangeLocation() {
	}

	@Override
	protected void initializeView() {
		// A failure in the background or title setup is logged and the rest of the view setup
		// still runs.
		try
		{
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));	

			setTitle("Offers");
		}
		catch(Exception e)
		{
			Utils.printException(e, LOG);
		}
		// Reset both selection screens before the filter buttons can open them.
		MerchantSelectFragment.setOpenFirstTime();
		CategorySelectFragment.setOpenFirstTime();
		
		flInputSearch = (FrameLayout)getView().findViewById(R.id.flInputSearch);
		mListView = (ListView) getView().findViewById(R.id.offerListingListView);
		mInputSearch = (EditText) getView().findViewById(R.id.edOffersSearch);
		// The search box starts hidden and is shown by the search icon or by incoming search text.
		mInputSearch.setVisibility(View.GONE);

		llSearchIcon = (LinearLayout)getView().findViewById(R.id.llOffersListingSearchIcon);
		llSearchIcon.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Positions count header views, so with one header image the first offer is at
				// position 1 and maps to index 0.
				int location = position - mListView.getHeaderViewsCount();
				// Reads the filtered list, since that is what the rows show after a search.
				SCampaign campaign = mFilteredCampaigns.get(location);
				if (campaign != null) {
					Bundle bundle = new Bundle();
					bundle.putInt("CAMPAIGN_ID", campaign.getId());
					MimelorFragmentActivity.fireFragmentIntent(OffersListingFragment.this.getActivity(), OfferDetailsFragment.class, bundle);
				}

			}
		});

		btnMerchantFilter = (Button) getView().findViewById(R.id.btnOffersMerchantFilter);
		btnMerchantFilter.setOnClickListener(this);
		btnMerchantFilter.setText(getString(R.string.retailers_filter_text));

		btnCategoryFilter = (Button) getView().findViewById(R.id.btnOffersCategoryFilter);
		btnCategoryFilter.setOnClickListener(this);
		btnCategoryFilter.setText(getString(R.string.category_filter_text));

		btnZoneFilter = (Button) getView().findViewById(R.id.btnOffersZoneFilter);
		btnZoneFilter.setOnClickListener(this);
		btnZoneFilter.setText(getString(R.string.zone_filter_text));
		
		// Sliding is turned off only when a header was actually added.
		mListHeader = ViewUtils.addImageToListViewHeader(getActivity(),mListView, ViewUtils.ListHearderType.OffersListing);
		if(mListHeader != null){
			MimelorHomeActivity.mSliding.setSlidingEnabled(false);
		}		

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch acts only on RESULT_OK; cancelled selections leave all filters unchanged.
		if (requestCode == CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try
			{
				int selectedCategoryId = data.getIntExtra("CATEGORY_ID", 0);
				SCategory selectedCategory = getClientDataManager().getCategoryById(getActivity(),selectedCategoryId);
				
				// A category id of 0 or -1 clears the category filter and restores the default
				// button label.
				if(selectedCategory != null && selectedCategoryId != 0 && selectedCategoryId != -1 ){
					mCategoryFilter = selectedCategory;
					btnCategoryFilter.setText(mCategoryFilter.getName());
				}else{
					mCategoryFilter = null;
					btnCategoryFilter.setText(getString(R.string.category_filter_text));
				}

				// A new category clears the zone filter, so the zone choice made under the old
				// category does not carry over.
				mZoneFilter = null;
				btnZoneFilter.setText(getString(R.string.zone_filter_text));
				updateContentsForCurrentSelection();
			}catch(Exception e){
				Utils.printException(e, LOG);
			}

		} else if (requestCode == MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			try
			{
				// The chosen merchant is read from the selection fragment's stored state, not from
				// the result intent.
				SMerchant merchant = MerchantSelectFragment.getCurrentMerchant(getActivity());

				if(merchant != null && merchant.getId() != 0 && merchant.getId() != -1){
					mMerchantFilter = merchant;
					btnMerchantFilter.setText(mMerchantFilter.getName());
				}else{
					mMerchantFilter = null;
					btnMerchantFilter.setText(getString(R.string.retailers_filter_text));
				}

				// A new merchant clears the category filter but keeps the zone filter.
				mCategoryFilter = null;
				btnCategoryFilter.setText(getString(R.string.category_filter_text));
				updateContentsForCurrentSelection();
			}catch(Exception e){
				Utils.printException(e, LOG);
			}
		}else if(requestCode == ZoneSelectFragment.ZONE_SELECT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
			try
			{
				String tagName = ZoneSelectFragment.getCurrentTagName(getActivity());
				// A null tag name clears the zone filter; otherwise the tag name itself becomes
				// the button label.
				if(tagName == null){
					mZoneFilter = null;
					btnZoneFilter.setText(getString(R.string.zone_filter_text));
				}else{
					mZoneFilter = tagName;
					btnZoneFilter.setText(mZoneFilter);
				}
				
				updateContentsForCurrentSelection();
			}catch(Exception e){
				Utils.printException(e, LOG);
			}
		}

		// Passed to the superclass for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == btnMerchantFilter) {
			Bundle b = new Bundle();
			// These flags tell the selection screen to close once a choice is made and to show its
			// title.
			b.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			b.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
			b.putBoolean(SHOW_OFFERS_MERCHANT_SELECT_PARAMS, true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this,MerchantSelectFragment.class,b,MerchantSelectFragment.MERCHANT_SELECT_REQUEST_CODE);
		} else if (v == btnCategoryFilter) {
			Bundle bundle = new Bundle(1);
			bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			bundle.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
			bundle.putBoolean("INTENT_PARAM_ACTIVE_CATEGORIES",  true);
			// Missing filters are sent as 0, which onActivityResult also reads as no category.
			int filterCategoryId = 0, filterMerchantId = 0;
			if(mCategoryFilter != null)
				filterCategoryId = mCategoryFilter.getId();
			if(mMerchantFilter != null)
				filterMerchantId = mMerchantFilter.getId();
			bundle.putInt("CATEGORY_ID", filterCategoryId);
			bundle.putInt("MERCHANT_ID", filterMerchantId);
			bundle.putBoolean(OffersListingFragment.SHOW_OFFERS_CATEGORY_SELECT_PARAMS, true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this,CategorySelectFragment.class,bundle,CategorySelectFragment.CATEGORY_SELECT_REQUEST_CODE);
		} else if (v == btnZoneFilter) {
			Bundle bundle = new Bundle(1);
			bundle.putBoolean("INTENT_PARAM_CLOSE_AFTER_RESULT", true);
			bundle.putBoolean("INTENT_PARAM_SHOW_TITLE", true);
			bundle.putBoolean(OffersListingFragment.SHOW_OFFERS_ZONE_SELECT_PARAMS, true);
			// Unlike the category case, absent filters are simply left out of the bundle here.
			if(mCategoryFilter != null)
				bundle.putInt("CATEGORY_ID", mCategoryFilter.getId());
			if(mMerchantFilter != null)
				bundle.putInt("MERCHANT_ID", mMerchantFilter.getId());
			// The current zone tag, possibly null, is passed so the zone screen can show the
			// present choice.
			bundle.putString("PARAM_TAG", mZoneFilter);
			bundle.putBoolean(OffersListingFragment.SHOW_OFFERS_CATEGORY_SELECT_PARAMS, true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this,ZoneSelectFragment.class,bundle,ZoneSelectFragment.ZONE_SELECT_REQUEST_CODE);
		} else if (v == llSearchIcon) {
			// The icon toggles the search bar: a visible bar is narrowed and hidden, a hidden one
			// is shown and extended.
			if (mInputSearch.getVisibility() == View.VISIBLE) {
				hideKeyboard();
				LOG.info("Input search is visible --> make it gone");
				Animation narrowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_narrow_anim);
				narrowAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The box is set GONE only when the narrow animation ends, so the
						// animation stays visible while it runs.
						mInputSearch.setVisibility(View.GONE);
						ViewUtils.showListHeader(mListHeader);
					}
				});
				flInputSearch.startAnimation(narrowAnimation);
				
			} else {
				LOG.info("input search was gone --> make it visible");
				Animation extendAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.search_bar_extend_anim);
				// The box must be visible before the extend animation starts, or nothing would be
				// seen animating.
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

	@Override
	protected void loadContentInBackground() {
	}
	
	/**
	 * Returns null for null input; otherwise a new list of the non-expired campaigns, sorted in
	 * place.
	 */
	private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps){
		ArrayList<SCampaign> result = null;
		if(camps == null){
			result = null;
		}else {
			result = new ArrayList<SCampaign>();
			SCampaign c;
			for (int i=0; i < camps.size(); i++){
				c = camps.get(i);
				if (!c.isExpired())
					result.add(c);
			}
			try{
				// Check location service enable
				Double lat = getClientDataManager().getLatitude(), lng = getClientDataManager().getLongitude();
				// A latitude or longitude of exactly 0 is treated like no location fix.
				final boolean isLocationEnabled = lat != null && lng != null && lat != 0 && lng != 0;
			
			    // With a location fix, campaigns are ordered by ascending distance; without one,
			    // by descending start time, newest first.
			    Collections.sort(result, new Comparator<SCampaign>() {
			        public int compare(SCampaign lhs, SCampaign rhs) {
			        	int comparison = 0;
			        	try{
			        		// Any exception while comparing makes the pair compare as equal
			        		// instead of stopping the sort.
			        		if (isLocationEnabled){
			        			Float dr, dl;
			        			dl = Utils.getDistanceFromCurrentLocation(OffersListingFragment.this.getActivity(), lhs);
			        			dr = Utils.getDistanceFromCurrentLocation(OffersListingFragment.this.getActivity(), rhs);
			        			// Campaigns without a distance or start time are kept after the others.
			        			comparison = dl == null || dr == null ? (dl == dr ? 0 : (dl == null ? 1 : -1)) : dl.compareTo(dr);
			        		}else{
			        			Date ldate = lhs.getStartTime();
			        			Date rdate = rhs.getStartTime();
			        			// Arguments are swapped (rdate against ldate) to give newest-first
			        			// order.
			        			comparison = ldate == null || rdate == null ? (ldate == rdate ? 0 : (ldate == null ? 1 : -1)) : rdate.compareTo(ldate);
			        		}
			        	}catch (Exception e){		        		
			        	}
			        	return comparison;
			        }

			    });
			}catch (Exception e){
				// If sorting throws, the unsorted list of active campaigns is still returned.
				Utils.printException(e, LOG);
			}
		}
		
		
		return result;
	}	

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Skipped while the adapter is null, for instance when the list is rebuilding and the
		// search box is cleared.
		if (mAdapter != null) {
			mAdapter.getFilter().filter(s);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	protected void loadView() {
		// Removing first keeps the watcher registered once, since loadView also runs again through
		// refreshView.
		mInputSearch.removeTextChangedListener(this);
		mInputSearch.addTextChangedListener(this);

		// With an outlet id, the list shows only that outlet's campaigns and returns early; the
		// filter arguments below are not read.
		if (getArguments() != null && (getArguments().containsKey("OUTLET_ID"))) {
			Integer oId = getArguments().getInt("OUTLET_ID");
			if (oId != null) {
				ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(this.getActivity(), SCampaign.Type.CAMPAIGN, oId, null, null, null);
				SOutlet outlet = getClientDataManager().getOutletById(getActivity(), oId);
				// The merchant button is labelled with the outlet's merchant even though
				// mMerchantFilter is not set.
				SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), outlet.getMerchantId());
				
				if(btnMerchantFilter != null){
					btnMerchantFilter.setText(merchant.getName());
				}
					
					// With no campaigns the list is rebuilt with no filters at all, which shows
					// every active campaign.
					if (camps != null && camps.size()>0) {
						mInputSearch.setVisibility(View.VISIBLE);
						mCampaigns = getActiveCampaigns(camps);
						setListAdapter(mCampaigns);
						return;
					} else {
						updateContentsFor(null, null,null);
						return;	
					}
				}
			}
		
		// A category id may come from the arguments; otherwise the category is left unfiltered.
		Integer cId = null;
		if(getArguments() != null && (getArguments().containsKey("CATEGORY_ID")))
			cId = getArguments().getInt("CATEGORY_ID");
		
		// The merchant last picked on the merchant screen is the default; -1 means none, and a
		// MERCHANT_ID argument overrides both.
		Integer mId = MerchantSelectFragment.getCurrentMerchantId();
		if(mId == -1)
			mId = null;
		
		if (getArguments() != null && (getArguments().containsKey("MERCHANT_ID")))
			mId = getArguments().getInt("MERCHANT_ID");
		
		// Filters picked on this screen take priority over the ids from arguments and the merchant
		// screen.
		if (mMerchantFilter != null || mCategoryFilter != null)
			updateContentsForCurrentSelection();
		else
			updateContentsFor(mId, cId,mZoneFilter);
		
		//Adding search filter
		if (getArguments() != null && getArguments().containsKey("search-text")) {
			
			String searchText = getArguments().getString("search-text");
			if (searchText != null && searchText.length()>0) {
				// Done after the list is rebuilt, because rebuilding clears the search box;
				// setting the text starts the search filter through onTextChanged.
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
		// With no network nothing is updated and false is returned.
		if(!Utils.isNetworkAvailable(getActivity()))
			return false;
		// True if any of the three updates reports a change; an exception stops the remaining
		// updates but keeps the result reached so far.
		boolean result = false;
		try{
			boolean categorisUpdated = getClientDataManager().updateCategoriesSynchronusly(getActivity());
			result = categorisUpdated;
			boolean campaignsUpdated = getClientDataManager().updateCampaignsSynchronusly(getActivity());
			result |= campaignsUpdated;
			boolean merchantsUpdated = getClientDataManager().updateMerchantsSynchronusly(getActivity());
			result |= merchantsUpdated;
		}catch(Exception e) {
			Utils.printException(e, LOG);
		}
		return result;
	}

	@Override
	protected void refreshView() {
		loadView();
	}

	String keyFor(SMerchant m, SCategory cg) {
		return m.getId()+"_"+cg.getId();
	}

	/**
	 * Ids of 0 or below only skip the button labels; they are still passed to the campaign query
	 * as given.
	 */
	private void updateContentsFor(Integer mId, Integer cId,String tag) {
		// The adapter is dropped first, so clearing the search text below triggers no filtering
		// and a late filter result for the old adapter is discarded.
		mListView.setAdapter(null);
		mAdapter = null;
		hideKeyboard();
		mInputSearch.setText(null);
		SCategory category = null;
		SMerchant merchant = null;
		
		if(cId != null && cId>0) {
			category = getClientDataManager().getCategoryById(getActivity(), cId);
			if(category != null){
				btnCategoryFilter.setText(category.getName());
			}
		}
			
		
		if(mId != null && mId>0) {
			merchant = getClientDataManager().getMerchantById(getActivity(), mId);
			if(merchant != null){
				btnMerchantFilter.setText(merchant.getName());
			}
		}
			
		
		ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(this.getActivity(), SCampaign.Type.CAMPAIGN, null, mId, cId, null);
		camps = getActiveCampaigns(camps);
		
		mCampaigns = getFilteredCampaignsByTagName(camps,tag);
		setListAdapter(mCampaigns);
	}

	/**
	 * With a null tag or null list the same list is returned; otherwise a new list holds only
	 * campaigns with an outlet carrying that tag.
	 */
	ArrayList<SCampaign> getFilteredCampaignsByTagName(ArrayList<SCampaign> list,String tagName){
		
		ArrayList<SCampaign> results = null;
		if(tagName == null || list == null){
			results = list;
		}else{
			results = new ArrayList<SCampaign>();
			for (SCampaign campaign : list) {
				if(isCampaignHasTag(campaign,tagName))
					results.add(campaign);
			}
		}
		
		return results;
	}
	
	/**
	 * Matches when any outlet of the campaign has a tag whose name equals tagName exactly, case
	 * included; otherwise returns false.
	 */
	boolean isCampaignHasTag(SCampaign campaign ,String tagName){
		
		boolean found = false;
		if(campaign != null && tagName != null){
			ArrayList<SOutlet> outlets = getClientDataManager().getOutletsByIds(getActivity(), campaign.getOutletIds());
			for (SOutlet outlet : outlets) {
				STag tags[] = outlet.getTags();
				for (STag tag : tags) {
					if(tag.getName() != null && tag.getName().equals(tagName))
						return true;
				}
			}
		}
		
		return found;
	}
	
	/**
	 * The adapter constructor also points mFilteredCampaigns at this list and shows an alert when
	 * it is empty.
	 */
	private void setListAdapter(ArrayList<SCampaign> lstOffers) {
		 mAdapter = new OffersListingAdappter(lstOffers);
		 mListView.setAdapter(mAdapter);
		 mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds from the stored filters in the same order as updateContentsFor: query, drop expired
	 * and sort, then filter by zone tag.
	 */
	private void updateContentsForCurrentSelection() {
		Integer merchantId = null;
		Integer categoryId = null;
		mListView.setAdapter(null);
		mAdapter = null;
		hideKeyboard();
		mInputSearch.setText(null);
		if (mMerchantFilter != null)
			merchantId = mMerchantFilter.getId();
		if (mCategoryFilter != null)
			categoryId = mCategoryFilter.getId();
		mCampaigns = getActiveCampaigns(getClientDataManager().getCampaignsBy(this.getActivity(), SCampaign.Type.CAMPAIGN, null, merchantId, categoryId, null));
		mCampaigns = getFilteredCampaignsByTagName(mCampaigns, mZoneFilter);
		setListAdapter(mCampaigns);
	}

	/**
	 * Row data comes from the outer mFilteredCampaigns, which this adapter's constructor and
	 * filter both set.
	 */
	public class OffersListingAdappter extends BaseAdapter implements Filterable {
		/**
		 * Images are cached in memory and on disk, with the default image shown while loading and
		 * on failure.
		 */
		private DisplayImageOptions imgDisplayOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.showImageOnLoading(R.drawable.n_image_default).showImageOnFail(R.drawable.n_image_default).build();
		private Filter mFilter;

		public OffersListingAdappter(ArrayList<SCampaign> campaigns) {
			// A null list becomes an empty one, so an empty query result and a null result both
			// show the no-offers alert.
			if (campaigns == null)
				campaigns = new ArrayList<SCampaign>();
			mFilteredCampaigns = campaigns;
			if (campaigns != null && campaigns.size() == 0) {
				String noOfferAvailableMessage = Constants.Defaults.MSG_NO_OFFERS_AVAILABLE.getValue(getActivity());
				Utils.showAlertDialog(OffersListingFragment.this.getActivity(), noOfferAvailableMessage, null);
			}
			getImageLoaderWithConfig();
		}

		@Override
		public int getCount() {
			return mFilteredCampaigns == null ? 0 : mFilteredCampaigns.size();
		}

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
			// Recycled rows are reused and cleared before being filled, so no value from a
			// previous campaign remains.
			MimelorViewFactory.OffersListingRow row = (convertView == null) ? new MimelorViewFactory.OffersListingRow(getActivity())
			: (MimelorViewFactory.OffersListingRow) convertView;

			row.mExpiredTextView.setVisibility(View.VISIBLE);
			final SCampaign campaign = mFilteredCampaigns.get(position);
			
			row.clearContent();
			LOG.debug("get view - campainge value: " + campaign);
			if (campaign != null) {
				// The first outlet's unit number is shown in this text view; campaigns with no
				// outlets hide it.
				if (campaign.getOutletIds().length > 0) {
					
					
					SOutlet outlet = SClientManager.getInstance().getOutletById(getActivity(),
									campaign.getOutletIds()[0]);

					row.mExpiredTextView.setText(outlet.getAddress().getUnitNo());
				} else {
					row.mExpiredTextView.setVisibility(View.INVISIBLE);
				}
				
				
				STag soldOutTag = campaign.getSoldOutTag();
				// A campaign counts as sold out exactly when it has a sold-out tag; that tag's
				// name is shown on the row.
				boolean isSoldOut = soldOutTag != null ? true : false;
				
				if (isSoldOut) {
					row.setCampaignTag(soldOutTag.getName());
				} else {
					row.setCampaignTag(null);
				}

				SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), campaign.getMerchantId());
				if (merchant != null) {
					row.mTitleTextView.setText(merchant.getName());
					LOG.debug("set merchange title: " + merchant.getName());
				}

				row.mDescTextView.setText(campaign.getName());

				// Clearing the tag marks the view as no longer waiting for an earlier image, so a
				// pending delayed load for it is skipped.
				row.mOfferImageView.setTag(null);
				if (campaign.getImages().length > 0) {
					loadCampaignImage(row.mOfferImageView, campaign.getImages()[0]);
				}

				CharSequence timeAndCouponRemaining = getCampaignRemainingTimeString(getActivity(), campaign, isSoldOut);

				if (timeAndCouponRemaining != null) {
					row.mDateTextView.setText(timeAndCouponRemaining);
					row.mDateTextView.setVisibility(View.VISIBLE);
				} else {
					row.mDateTextView.setVisibility(View.INVISIBLE);
				}

				// The new-offer tag is set only for campaigns that are not sold out.
				if (!isSoldOut) {

					if (campaign.getNewTag() != null) {
						row.setNewTagVisible(true);
					} else {
						row.setNewTagVisible(false);
					}

				}

				// Only these two sub-types show a discount, and only when a discount string
				// exists.
				if (campaign.getSubType() == SCampaign.SubType.TRANSACTIONAL || campaign.getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR) {
					String disStr = campaign.getDiscountString();
					if (disStr != null) {
						row.mDiscountTextView.setText("SAVE " + disStr);
						row.setDiscountViewVisible(true);
					}
				}

			}

			return row;
		}
		
		private void loadCampaignImage(final ImageView imageView, final String imageUrl){
			
			// The URL is stored on the view so the delayed load can tell whether the row still
			// shows this campaign.
			imageView.setTag(imageUrl);
			List<Bitmap> lstBitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUrl, ImageLoader.getInstance().getMemoryCache());
			
			// A bitmap already in the memory cache is shown at once with no background work.
			if(lstBitmaps != null && lstBitmaps.size()>0){
				if(lstBitmaps.get(0) != null)
					imageView.setImageBitmap(lstBitmaps.get(0));
			}
			else{
				imageView.setImageResource(R.drawable.n_image_default);
				// On a cache miss the load waits one second on a background thread, then continues
				// on the view's UI thread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						imageView.post(new Runnable() {
							
							@Override
							public void run() {
								
								// Skips the load if the row was recycled for another image, or its
								// tag was cleared, during the wait.
								if (!imageUrl.equals(imageView.getTag()))
									return;
								getImageLoaderWithConfig().displayImage(imageUrl, imageView,imgDisplayOptions, new SimpleImageLoadingListener(){
									
									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										// Redraws the list once the image is loaded, so getView
										// then finds it in the memory cache.
										notifyDataSetChanged();
									}
								});
								
							}
						});
					}
				}).start();
				
			}
			
			
		}


		@SuppressLint("DefaultLocale")
		@Override
		public Filter getFilter() {
			// One Filter is built per adapter and reused, so its searches run in order.
			if (mFilter != null)
				return mFilter;
			return mFilter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Results from a filter whose adapter has since been replaced are dropped.
					if (mAdapter != OffersListingAdappter.this)
						return;
					mFilteredCampaigns = (ArrayList<SCampaign>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Runs off the UI thread and searches a copy of mCampaigns, so the live list
					// is not walked while it is being searched.
					String searchWord = constraint.toString().toLowerCase(Locale.getDefault());
					ArrayList<SCampaign> values = new ArrayList<SCampaign>();
					try{
						// Empty search text restores all campaigns from mCampaigns.
						if (searchWord == null || searchWord.length() == 0) {
							values = new ArrayList<SCampaign>(mCampaigns);
						} else {
							ArrayList<SCampaign> lstCampaigns = new ArrayList<SCampaign>(mCampaigns);
							ArrayList<SCampaign> lstMatchItems = new ArrayList<SCampaign>();
							int lstCampaignsCount = lstCampaigns.size();
							for(int index = 0; index < lstCampaignsCount ; index++){
								SCampaign campaign = lstCampaigns.get(index);
								SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), campaign.getMerchantId());
								// Matches are tried in order on name, description, merchant name
								// and category names; the first match adds the campaign once and
								// moves on.
								String campaignName = campaign.getName().toLowerCase(Locale.getDefault());
								if( campaignName.contains(searchWord)){
									lstMatchItems.add(campaign);
									continue;
								}else{
									
									 campaignName = campaign.getDescription() == null ? "" : campaign.getDescription().toLowerCase(Locale.getDefault());
									 if( campaignName.contains(searchWord)){
											lstMatchItems.add(campaign);
											continue;
									 }else{
										 
										 String merchantName = null;
										 if(merchant != null && merchant.getName() != null)
											 merchantName = merchant.getName().toLowerCase();
											 
										 if(merchantName != null && merchantName.contains(searchWord)){
												lstMatchItems.add(campaign);
												continue;
										 }else{
											 Integer[] lstCategoryIds = campaign.getCategoryIds();
											 ArrayList<SCategory> lstCategories = new ArrayList<SCategory>();
											 for (int iCategoryIndex = 0; iCategoryIndex < lstCategoryIds.length; iCategoryIndex++) {
												SCategory category = getClientDataManager().getCategoryById(getActivity(), lstCategoryIds[iCategoryIndex]);
												lstCategories.add(category);
											}
											 
											 for (SCategory category : lstCategories) {
												
												 // Categories that cannot be found or have no name
												 // are skipped rather than failing the search.
												 if (category == null || category.getName() == null)
													 continue;
												 String categoryName =  category.getName().toLowerCase(Locale.getDefault());
												 if(categoryName.contains(searchWord)){
													 lstMatchItems.add(campaign);
													 break;
												 }
												 
											}
											 
										 }
									 }
									
								}
							}

							values = lstMatchItems;
						}
					}catch(Exception e){
						Utils.printException(e, LOG);
					}
					FilterResults results = new FilterResults();
					results.values = values;
					return results;
				}

			};
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Each start of the fragment is reported to tracking under the view name "Offers
			// Listing"; failures are only logged.
			TrackingUtils.trackViewName(getActivity(), "Offers Listing");
		}
		catch(Exception e)
		{
			Utils.printException(e, LOG);
		}
	}

	

	/**
	 * Builds the time line for a row: "Expired" for expired campaigns, "ENDED" when sold out,
	 * otherwise days and hours left, with a coupon count for REWARD campaigns.
	 */
	static public CharSequence getCampaignRemainingTimeString(Context context, final SCampaign campaign, boolean isSoldOut) {
		CharSequence sequence = null;

		// checking campaign is expired on not
		if (campaign.isExpired()) {
			sequence =  "Expired";
		} else {

			Logger LOG = LoggerFactory.getLogger(context.getClass());
			try {
				Date endDate;
				if(!isSoldOut) {	
					Date currentDate = new Date();
					Date endDate1 = campaign.getEndTime();

					endDate = endDate1;
					// Both calendars only take the millisecond values of the two dates, so the
					// difference below is plain elapsed time.
					Calendar ca1 = Calendar.getInstance();
					Calendar ca2 = Calendar.getInstance();
					ca1.setTime(currentDate);
					ca2.setTime(endDate);

					long mendMS,mnowMS;


					mnowMS = ca1.getTimeInMillis();
					mendMS = ca2.getTimeInMillis();

					// Integer division truncates, so the numbers are whole days and whole hours.
					// Example: 50.5 hours left gives hrs = 50 and days = 2, and the hour part
					// shown is 50 - 48 = 2, giving "2 DAYS 2 HRS". With under 24 hours left, days
					// is 0 and the plural " DAYS" is used; only exactly 1 uses the singular.
					long diff = mendMS - mnowMS;
					long hrs = diff / (1000 * 60 * 60);
					long days = diff / (1000 * 60 * 60 *24);
					String daysstr;
					if (days != 1)
						daysstr = " DAYS";
					else 
						daysstr = " DAY";
					String hrsstr;
					// The hour figure is what remains after whole days, so 1 of them is singular
					// and every other value is plural.
					if (hrs-(24*days) != 1)
						hrsstr = " HRS";
					else
						hrsstr = " HR";

					// Unit words are drawn at three quarters size while the numbers are bold.
					SpannableString daysStrSpan = new SpannableString(daysstr);
					SpannableString hrsStrSpan = new SpannableString(hrsstr);

					daysStrSpan.setSpan(new RelativeSizeSpan(0.75f), 0, daysstr.length(), 0);
					hrsStrSpan.setSpan(new RelativeSizeSpan(0.75f), 0, hrsstr.length(), 0);

					String daystr = Long.toString(days);
					String hourstr = " "+Long.toString(hrs-(24*days));
					SpannableString daystrSpan = new SpannableString(daystr);
					daystrSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, daystr.length(), 0);
					SpannableString hourstrSpan = new SpannableString(hourstr);
					hourstrSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, hourstr.length(), 0);

					if (campaign.getType() == SCampaign.Type.REWARD) {
						String availValue = Long.toString(campaign.getCouponsAvailable());
						SpannableString availValueSpan = new SpannableString(availValue);
						availValueSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, availValue.length(), 0);
						availValueSpan.setSpan(new RelativeSizeSpan(1.1f), 0, availValue.length(), 0);
						// Pads so the coupon text lines up: with days "2", hours " 5" and 10
						// coupons, pos = 12 - (1 + 2 + 2) = 7, giving 14 spaces; pos is never
						// below 1.
						int pos = 12 - (daystr.length()+hourstr.length()+availValue.length());
						if (pos<1) pos = 1;
						StringBuilder availStrBldr = new StringBuilder();
						String availStrSpce = " "; //this is to add additional space before available in Reward cases
						for (int i=0;i<pos;i++)
							availStrBldr.append(availStrSpce+availStrSpce);
						String availStr = availStrBldr.toString()+context.getString(R.string.offers_available_coupons_text)+" ";
						SpannableString availStrSpan = new SpannableString(availStr);
						availStrSpan.setSpan(new RelativeSizeSpan(0.9f), 0, availStr.length(), 0);
						sequence = TextUtils.concat(daystrSpan, daysStrSpan, hourstrSpan, hrsStrSpan, availStrSpan, availValueSpan);
					}
					else {
						sequence = TextUtils.concat(daystrSpan, daysStrSpan, hourstrSpan, hrsStrSpan);
					}
				} else {
					// A sold-out campaign shows no time left, only "ENDED" at a smaller size.
					String endstr = "ENDED";
					SpannableString endstrSpan = new SpannableString(endstr);
					endstrSpan.setSpan(new RelativeSizeSpan(0.85f), 0, endstr.length(), 0);
					sequence = TextUtils.concat(endstrSpan);
				}
			
			} catch (Exception e) {
				Utils.printException(e, LOG);
				// Any error, such as a null end time, gives an empty string, so the row shows an
				// empty date line rather than hiding it.
				sequence = "";
			}
		}
		return sequence;
	}	

}
