package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class {@code CampaignTypeSelectFragment}
 * @brief This class represent a list of campaign types that the user can
 *        choose from it
 */

@SuppressLint("InflateParams")
public class CampaignTypeSelectFragment extends Fragment implements
		OnItemClickListener {

	/**
	 * Result extra keys: the chosen type index and its display name.
	 */
	static public final String SELECTED_NAME_PARAMS_BACK = "CampaignTypeSelectFragment:SelectedTypeBack";
	static public final String SELECTED_TYPE_NAME_PARAMS_BACK = "CampaignTypeSelectFragment:SelectedTypeNameBack";
	/**
	 * Used to hold the selected campaign index (even out of screen )
	 */
	public static int mSelectedType = -1;

	/**
	 * Used to know when we have to reset the selected menu, set true in
	 * setOpenFirstTime()
	 */
	private static boolean isOpenForTheFirstTime = false;

	/**
	 * Custom request code to identify the activity start
	 */
	public static int CAMPAIGN_TYPE_SELECT_REQUEST_CODE = 1114;

	/**
	 * This list view display all the campaign types list
	 */
	private ListView mListView;

	/**
	 * The adapter used by {@code mListView} {@link ListView} to display a list
	 * of campaign types
	 */
	private CampaignTypeAdapter mCampaignTypeAdapter;

	private SMerchant mMerchantFilter;

	private boolean isNewCoupons;
	private List<String> lstTypes;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public Constants.MenuType menuType;

	/**
	 * 
	 * Used to set that this fragment was open for the first time in his life
	 * cycle
	 */
	public static void setOpenFirstTime() {
		// Resets the static selection to -1, so the next reload selects "All Types". Static state
		// is shared by every instance.
		isOpenForTheFirstTime = true;
		mSelectedType = -1;
	}

	/**
	 * Rebuilds the list on broadcast. Errors are logged so they do not escape onReceive.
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

	/**
	 * Called from onActivityCreated, once getView() can find the list.
	 */
	private void init() throws Exception {
		LOG.info("init");
		try {
			Intent intent = getActivity().getIntent();
			Bundle b = intent.getExtras();

			mListView = (ListView) getView().findViewById(
					R.id.locationsListView);
			reloadAdapter();
			// Reloads the list on each broadcast, as in MerchantSelectFragment; unregistered in onDestroy.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mReloadMerchantsMenuReceiver, new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated"));

		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Rebuilds the type list from the user's coupons. Does nothing until mListView is set.
	 */
	private void reloadAdapter() throws Exception {
		LOG.info("reload Adapter");
		mCampaignTypeAdapter = null;
		try {
			if (mListView != null) {

				Bundle argument = getArguments();

				SMerchant merchant = null;
				if (argument != null) {
					if (argument
							.containsKey("MyCouponsFragment:MerchantIdParams")) {
						int merchantId = argument
								.getInt("MyCouponsFragment:MerchantIdParams");
						LOG.debug("receive merchant id: " + merchantId);

						merchant = SClientManager.getInstance()
								.getMerchantById(getActivity(), merchantId);

					}
				}

				// With no argument, new coupons are shown.
				boolean isNewCoupons = true;
				if (argument != null && argument.containsKey("MyCouponsFragment:IsNewCouponsParams")) {
					isNewCoupons = argument
							.getBoolean("MyCouponsFragment:IsNewCouponsParams");
				}

				// show all campaigns types that exists on all user coupons or
				// according to merchant filter
				lstTypes = new ArrayList<String>();
				//add first type of all campaigns
				lstTypes.add("All Types");

				// Get all coupons according to new and used type
				List<SCoupon> lstCoupons;
				if (isNewCoupons) {
					 // Copied into a new ArrayList, so the removals below affect only this local
					 // list.
					 lstCoupons = new ArrayList<SCoupon>(
								SClientManager.getInstance()
								.getAllNewCoupons(getActivity()));
				} else {
					 lstCoupons = new ArrayList<SCoupon>(
								SClientManager.getInstance()
										.getAllUsedCoupons(getActivity()));

				}
				
				// Delete all coupons that are not according to the merchant filter selected
				 if (merchant != null) {
					// Keeps only coupons whose campaign belongs to the filtered merchant.
					for (int i = 0 ;i < lstCoupons.size();i++) {
						SCoupon coupon = lstCoupons.get(i);
						SCampaign campaign = SClientManager.getInstance()
								.getCampaignById(getActivity(),
										coupon.getCampaignId());
						// Every coupon's campaign must be found and must have a merchant id,
						// otherwise this throws.
						if (campaign.getMerchantId().intValue() != merchant
								.getId()) {
							lstCoupons.remove(coupon);
							// Steps back after a removal, so the element that shifted into slot i
							// is also checked.
							i--;
						}
					}
				}
				
				// add all relevant campaign types
				boolean rewardsAdded = false;
				// Each type is added at most once, in the order it first appears, so the list
				// holds 1 to 3 entries. For example, if the first coupon is a CAMPAIGN, the list
				// is ["All Types", offers, rewards].
				boolean captionAdded = false;
				for (SCoupon coupon : lstCoupons) {
					SCampaign campaign = SClientManager.getInstance()
							.getCampaignById(getActivity(),
									coupon.getCampaignId());

					// Campaign types other than REWARD and CAMPAIGN add no entry.
					if (campaign.getType() == SCampaign.Type.REWARD) {
						if (rewardsAdded == false) {
							lstTypes.add(
									getString(R.string.rewards_lower_text));
							rewardsAdded = true;
						}
					} else if (campaign.getType() == SCampaign.Type.CAMPAIGN) {
						if (captionAdded == false) {
							lstTypes.add(
									getString(R.string.offers_lower_text));
							captionAdded = true;
						}
					}
				}

				mCampaignTypeAdapter = new CampaignTypeAdapter(getActivity(),
						R.layout.location_cell_view,
						R.id.locationCellTextView, lstTypes);
				mListView.setAdapter(mCampaignTypeAdapter);
				mListView.setOnItemClickListener(this);

				// Select the current campaign type ("All Types" in case the
				// fragment open for the first time)
				if (mSelectedType > -1) {
					// mSelectedType is static, so the last choice survives fragment recreation
					// until setOpenFirstTime resets it.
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
		// Inflated without a parent; the fragment manager attaches it.
		return inflater.inflate(R.layout.location_select_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("onActivityCreated");
		try {
			// Errors from init are only logged, so the fragment can show with an empty list.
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		isOpenForTheFirstTime = false;
		mCampaignTypeAdapter.setSelectedIndex(position);
		// On click close and show list on parent 
		if (position == 0 || position > lstTypes.size() ||  position < 0) {
			mSelectedType = 0;
		} else {
			mSelectedType = position;
		}
		
		// The result is returned and the activity finished only when the launching intent has
		// INTENT_PARAM_CLOSE_AFTER_RESULT. Otherwise only the selection changes.
		if (getActivity().getIntent().getExtras() != null
				&& getActivity()
						.getIntent()
						.getExtras()
						.containsKey(
								"INTENT_PARAM_CLOSE_AFTER_RESULT")) {
			if (position == 0 || position > lstTypes.size() ||  position < 0) {
				mSelectedType = 0;
			} else {
				mSelectedType = position;
			}

			Intent i = getActivity().getIntent();
			i.putExtra(SELECTED_NAME_PARAMS_BACK, mSelectedType);
			// The name is read at the same index, so the caller gets a matching index and label.
			String selectedTypeName = lstTypes.get(mSelectedType);
			LOG.debug("selected campaign type name: "+selectedTypeName);			
			i.putExtra(SELECTED_TYPE_NAME_PARAMS_BACK, selectedTypeName);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();

		}

		menuType = null;
	}

	@Override
	public void onDestroy() {
		// Unregisters here while getActivity() is still available.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mReloadMerchantsMenuReceiver);
		mReloadMerchantsMenuReceiver = null;
		super.onDestroy();
	}

	/**
	 * List adapter for the campaign type names. Every row is drawn with a transparent background
	 * and white text.
	 */
	class CampaignTypeAdapter extends ArrayAdapter<String> {

		Logger LOG = LoggerFactory.getLogger(getClass());

		private int selectedIndex = -1;

		public CampaignTypeAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * notifyDataSetChanged makes the list redraw after the index changes.
		 */
		public void setSelectedIndex(int index) {
			this.selectedIndex = index;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			v.setBackgroundColor(getResources().getColor(R.color.transparent));
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
			}
			return v;
		}

	}

}
