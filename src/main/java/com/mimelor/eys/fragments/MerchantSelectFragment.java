/*
 * Shows a tappable list of merchants headed by an "All Retailers" row, and keeps the chosen
 * merchant id in static state that other screens read through getCurrentMerchantId,
 * getCurrentMerchant and getCurrentMerchantTitle. A marker key in the hosting activity's intent
 * extras decides which merchants appear: all merchants, merchants behind new or used coupons, or
 * merchants running active standard or reward campaigns. init must run after the view exists; it
 * does the first load through reloadAdapter and then listens for a local broadcast that repeats
 * the load. Row 0 means no merchant (id -1), and row n maps to mMerchants[n-1], an offset that
 * reloadAdapter, computeSelectedIndex and onItemClick all share.
 */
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that owns the list view, the sorted merchant list behind it and the row adapter, and
 * handles its own row clicks.
 */
@SuppressLint("InflateParams")
public class MerchantSelectFragment extends Fragment 
implements AdapterView.OnItemClickListener{
	 private Logger LOG = LoggerFactory.getLogger(getClass());
	 /**
	  * Static, so the choice outlives this fragment and can be read without an instance; -1 stands
	  * for all retailers.
	  */
	 private static Integer iSelectedMerchantId = -1;
	 private static boolean isOpenForTheFirstTime = false;
	 public Constants.MenuType menuType;
	 
	 public static int MERCHANT_SELECT_REQUEST_CODE = 1112;
	 
	 private FilterItemAdapter mMerchantAdapter;
	 private ArrayList<SMerchant> mMerchants;
	 private ListView mListView;
	 
	 public static Integer getCurrentMerchantId(){
		 return iSelectedMerchantId;
	 }
	 /**
	  * Clears the static selection back to all retailers, so the next load bolds row 0.
	  */
	 public static void setOpenFirstTime(){
		 iSelectedMerchantId = -1;
		 isOpenForTheFirstTime = true;
	 }
	 /**
	  * Resolves the static id through SClientManager; null or -1 give null without any lookup.
	  */
	 public static SMerchant getCurrentMerchant(Context c){
		 Integer currentMerchantId = getCurrentMerchantId();
		 SMerchant currentSelectedMerchant = null;
			
		if(currentMerchantId == null || currentMerchantId == -1){
		}else{
			currentSelectedMerchant = SClientManager.getInstance().
					getMerchantById(c, currentMerchantId);
		}
		return currentSelectedMerchant;
	 }
	 /**
	  * Falls back to the app name string when no merchant is chosen or the chosen merchant has no
	  * name.
	  */
	 public static String getCurrentMerchantTitle(Context c){
		 SMerchant merchant = getCurrentMerchant(c);
		 if(merchant != null && merchant.getName() != null){
			 return merchant.getName();
		 }else{
			 return c.getResources().getString(R.string.app_name_without_space);
		 }
	 }
	 
	 
	 /** Define Filter types*/
	 private enum ListType{
		 Offers,
		 Rewards,
		 NewCoupons,
		 UsedCoupons,
		 StoreDirectory;
	 }
	 /**
	  * Stays Offers unless init finds one of the caller's marker keys in the extras.
	  */
	 private ListType mListType = ListType.Offers;
	 /**
	  * Picks the list type from the intent extras and loads the merchant list
	  * @throws Exception
	  */
	 private void init() throws Exception{
		 LOG.info("init");
		 try{
			 // Extras come from the hosting activity's intent, so the caller picks the list type
			 // when it starts that activity.
			 Bundle extras = getActivity().getIntent().getExtras();
			 if(extras != null &&extras.containsKey("INTENT_PARAM_SHOW_TITLE")){
				 MimelorActivity activity = (MimelorActivity) getActivity();
			 }
			  
			/**the caller decides which merchants are listed*/
			if(extras != null){
				// Only the presence of a key counts, not its value, and the first matching key in
				// this order wins.
				if(extras.containsKey("OffersListingFragment:CallMerchantSelect")){
					mListType = ListType.Offers;
				} else if(extras.containsKey("RewardsListingFragment:CallMerchantSelect")){
					mListType = ListType.Rewards;
				}else if(extras.containsKey("NewCoupons:ShowMerchantSelect")){
					mListType = ListType.NewCoupons;
				}else if(extras.containsKey("UsedCoupons:ShowMerchantSelect")){
					mListType = ListType.UsedCoupons;
				} else if(extras.containsKey("StoreDirectoryFragment:ShowMerchantSelect")){
					mListType = ListType.StoreDirectory;
				}
			}
			// Must be set before reloadAdapter, which does nothing while mListView is null;
			// getView only returns a view after onCreateView, which is why init runs from
			// onActivityCreated.
			mListView = (ListView)getView().findViewById(R.id.locationsListView);
			 /**first load*/
			 reloadAdapter();
			 /**reload the list when active categories or locations change*/
			
			 IntentFilter filter = new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated");
			 // Registered after the first load, so a broadcast cannot trigger a reload before the
			 // list view is set; onDestroy unregisters it.
			 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadMerchantsMenuReceiver, filter);
		 }catch(Exception e){
			 throw new Exception(e);
		 }
		 
	 }
	 /**
	  * Builds the unsorted merchant list for mListType; each branch resolves merchants through
	  * SClientManager and skips ones already listed.
	  */
	 private ArrayList<SMerchant> getListMerchant(){
		 ArrayList<SMerchant> results = new  ArrayList<SMerchant>();
		if(mListType == ListType.StoreDirectory){
			results = SClientManager.getInstance().getAllMerchants(getActivity());
		}else if(mListType == ListType.NewCoupons || mListType == ListType.UsedCoupons){
			List<SCoupon> lstCoupons = null;
			if(mListType == ListType.NewCoupons){
				lstCoupons = SClientManager.getInstance().getAllNewCoupons(getActivity());
			}else{
				lstCoupons = SClientManager.getInstance().getAllUsedCoupons(getActivity());
			}
			// Coupon path: applies the static type and history filters from MyCouponsFragment,
			// then maps each remaining coupon to its campaign and that campaign to its merchant.
			for(int index =0; index < lstCoupons.size(); index ++){
				SCoupon coupon = lstCoupons.get(index);
				if(MyCouponsFragment.mCouponTypeFilter != null && coupon.getType() != MyCouponsFragment.mCouponTypeFilter){
					continue;
				}
				// A REDEEMED filter accepts both online and offline redemptions, EXPIRED accepts
				// only EXPIRED, and any other filter value lets every coupon through.
				if(MyCouponsFragment.mHistoryFitler != null){
					SCoupon.CouponStatus couponType = coupon.getStatus();
					if(MyCouponsFragment.mHistoryFitler == SCoupon.CouponStatus.REDEEMED){
						if(couponType != SCoupon.CouponStatus.REDEEMED && couponType != SCoupon.CouponStatus.REDEEMED_OFFLINE)
							continue;
					}else if(MyCouponsFragment.mHistoryFitler == SCoupon.CouponStatus.EXPIRED){
						if(couponType != SCoupon.CouponStatus.EXPIRED)
							continue;
					}
					
				}
				SCampaign campaign = SClientManager.getInstance().
						getCampaignById(getActivity(), coupon.getCampaignId());
				// A coupon whose campaign is not found adds no merchant.
				if(campaign == null)
					continue;
				SMerchant merchant = SClientManager.getInstance().getMerchantById(getActivity(), campaign.getMerchantId());
				// Here a duplicate is matched by id alone, unlike addNewMerchantToList, which also
				// needs the name to match.
				boolean isDuplicate = false;
				for(SMerchant mer : results){
					if(mer.getId() == merchant.getId()){
						isDuplicate = true;
						break;
					}
				}
				if(!isDuplicate){
					results.add(merchant);
				}
				
			}
		}else{
			if(mListType == ListType.Offers){
				ArrayList<SCampaign> campaignsList = SClientManager.getInstance().
						getCampaignsBy(getActivity(), null, null, null, null);
				ArrayList<SCampaign> mCampaigns = getActiveCampaigns(campaignsList);
				/**Filter out non standard campaigns*/
				for( int index =0; index < mCampaigns.size(); index ++){
					SCampaign campaign = mCampaigns.get(index);
					if(campaign.getType() != SCampaign.Type.CAMPAIGN){
						// Removing shifts later items left, so the index steps back to revisit the
						// same slot; e.g. with [A(CAMPAIGN), B(REWARD), C(CAMPAIGN)], B at index 1
						// is removed and the loop checks index 1 again, where C now sits.
						mCampaigns.remove(campaign);
						index --;
					}
				}
				for(SCampaign campaign : mCampaigns){
					SMerchant merchant = SClientManager.getInstance().getMerchantById(getActivity(), campaign.getMerchantId());
					addNewMerchantToList(results, merchant);
				}
			}else if(mListType == ListType.Rewards){
				ArrayList<SCampaign> campaignsList = SClientManager.getInstance().
						getCampaignsBy(getActivity(), null, null, null, null);
				ArrayList<SCampaign> mCampaigns = getActiveCampaigns(campaignsList);
				/**Filter out non reward campaigns*/
				for( int index =0; index < mCampaigns.size(); index ++){
					SCampaign campaign = mCampaigns.get(index);
					// Same in-place removal as the Offers branch, but this one keeps only REWARD
					// campaigns.
					if(campaign.getType() != SCampaign.Type.REWARD){
						mCampaigns.remove(campaign);
						index --;
					}
				}
				for(SCampaign campaign : mCampaigns){
					SMerchant merchant = SClientManager.getInstance().getMerchantById(getActivity(), campaign.getMerchantId());
					addNewMerchantToList(results, merchant);
				}
			}
		}
		return results;
	 }
	 /**
	  * Adds the merchant unless one with the same id and name is already listed
	  */
	 private void addNewMerchantToList(ArrayList<SMerchant> lstMerchant, SMerchant newMerchant){
		 if(lstMerchant == null){
			 lstMerchant = new  ArrayList<SMerchant>();
		 }
		 for(SMerchant merchant : lstMerchant){
			 // A merchant is skipped only when both its id and its name equal an existing entry;
			 // the same id with a different name is added as a new row.
			 if(merchant.getId() == newMerchant.getId()){
				 if(merchant.getName().equals(newMerchant.getName())){
					 return;
				 }
			 }
		 }
		 lstMerchant.add(newMerchant);
		 return;
	 }
	 /**
		 * Return the non expired campaigns, latest start time first
		 * 
		 * @param camps
		 * @return campaign list
		 */
		private ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {

			ArrayList<SCampaign> result = null;
			// A null input returns null before any sorting; otherwise only campaigns that are not
			// expired are copied into a new list.
			if (camps == null) {
				return null;
			} else {
				result = new ArrayList<SCampaign>();
				for (int i = 0; i < camps.size(); i++) {
					SCampaign c = camps.get(i);
					if (!c.isExpired()) {
						result.add(c);
					}
				}

			}
			// A sort failure is logged, and the filtered list is returned in whatever order it
			// has.
			try {
				Collections.sort(result, new Comparator<SCampaign>() {

					@Override
					public int compare(SCampaign lhs, SCampaign rhs) {
						try {
							Date ldate = lhs.getStartTime();
							Date rdate = rhs.getStartTime();
							int result;
							// The arguments are swapped so that later start times sort first.
							// Campaigns without a start time are kept after dated ones.
							if (ldate == null || rdate == null)
								return ldate == rdate ? 0 : (ldate == null ? 1 : -1);
							result = rdate.compareTo(ldate);
							return result;
						} catch (Exception e) {
							// Any failure inside a comparison orders lhs after rhs.
							return 1;
						}

					}
				});
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

			return result;
		}
	/**
	 * Runs on the "BroadcastActiveCategoriesOrLocationsUpdated" local broadcast; reload errors are
	 * logged here so onReceive never throws.
	 */
	private BroadcastReceiver mReloadMerchantsMenuReceiver = new BroadcastReceiver() {

		@Override 
		public void onReceive(Context context, Intent intent) {
			LOG.info("reloadMerchant menu on receive");
			try{
				reloadAdapter();
			}catch(Exception e){
				Utils.printException(e, LOG);
			}
		}
	};
	 /**
	  * Rebuilds the row labels and the adapter from getListMerchant sorted by name, then bolds the
	  * row of the static selection. Example: merchants sorted to [Acme(id 7), Best(id 3)] with
	  * selection 3 give rows ["All Retailers", "Acme", "Best"] and selectedIndex 2; an id not in
	  * the list falls back to row 0.
	  */
	 private void reloadAdapter()throws Exception
	{
		LOG.info("reload Adapter");
		// The old adapter and list are kept so the catch block can put them back.
		FilterItemAdapter previousAdapter = mMerchantAdapter;
		ArrayList<SMerchant> previousMerchants = mMerchants;
		mMerchantAdapter = null;
		try{
			 if(mListView != null){
				 ArrayList<String> objects = new ArrayList<String>();
					SMerchant currentSelectedMerchant = getCurrentMerchant(getActivity());
					Integer merchantId = -1;
					if(currentSelectedMerchant != null){
						merchantId=currentSelectedMerchant.getId();
					}
					mMerchants = getListMerchant();
					if(mMerchants != null){
						//Sort the list of merchant name
						try{
							Collections.sort(mMerchants, new Comparator<SMerchant>() {

								@Override
								public int compare(SMerchant lhs, SMerchant rhs) {
									int result;
									try {
										// Case-sensitive String.compareTo order; a null name makes
										// the comparison throw, which is logged and orders lhs
										// after rhs.
										result = lhs.getName().compareTo(rhs.getName());
										return result;
									} catch (Exception e) {
										Utils.printException(e, LOG);
										return 1;
									}
								}
							});
						}catch(Exception e){
							Utils.printException(e, LOG);
						}
						//Add the "all" entry on top
						objects.add("All Retailers");
						int selectedIndex = -1;
						for(int i=0; i < mMerchants.size(); i ++){
							SMerchant l = mMerchants.get(i);
							objects.add(l.getName());
							if(l.getId() == merchantId)
							{
								// Plus one because "All Retailers" takes position 0.
								selectedIndex = i+1 ;
							}
						}
						if(selectedIndex  == -1)
						{
							selectedIndex = 0;
						}
						mMerchantAdapter = new FilterItemAdapter(
							getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, objects);		
						mListView.setAdapter(mMerchantAdapter);
						mListView.setOnItemClickListener(this);
						mMerchantAdapter.setSelectedIndex(selectedIndex);
					}
			}
		}catch(Exception e){
			// The list still shows the previous rows, so keep the state that matches them.
			if(mListView != null && mListView.getAdapter() == previousAdapter){
				mMerchantAdapter = previousAdapter;
				mMerchants = previousMerchants;
			}
			throw new Exception(e);
		}
		

	}
	/**
	 * Recomputes the bold row from the static selection without reloading the list; called before
	 * any adapter is built, it fails and the error is rethrown wrapped in an Exception.
	 */
	public void refresh() throws Exception{
		LOG.info("refresh");
		try{ 
			int sid = mMerchantAdapter.computeSelectedIndex();
			mMerchantAdapter.setSelectedIndex(sid);
		}catch(Exception e){
			throw new Exception(e);
		}
	}
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        LOG.info("onCreateView");
	        // Inflated with no parent, so the container's layout params are not applied; the
	        // SuppressLint on the class covers this lint warning.
	        return inflater.inflate(R.layout.location_select_fragment, null);
	    }
	 
	  @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        LOG.info("onActivityCreated");
	        try{
	        	// Failures in init are logged rather than rethrown, so the fragment stays up with
	        	// whatever was loaded.
	        	init();
	        }catch(Exception e){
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
  * Adapter of row labels that also remembers which row to draw in bold.
  */
 class FilterItemAdapter extends ArrayAdapter<String>{
	 Logger LOG =  LoggerFactory.getLogger(getClass());
	private int selectedIndex = -1;
	public FilterItemAdapter(Context context, int resource,
			int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
		
	}
	
	/**
	 * Uses the same row mapping as reloadAdapter: returns -1 when no list is loaded, 0 when the
	 * current id is not listed, and otherwise the matching merchant's index plus one.
	 */
	public int computeSelectedIndex() throws Exception{
		LOG.info("compute SelectedIndex");
		int selectedIndex = -1;
		if(mMerchants == null){
			return selectedIndex;
		}
		try{  
			Integer merchantId = getCurrentMerchantId();
			
			selectedIndex = -1;
			for(int i=0; i < mMerchants.size(); i ++){
				SMerchant l = mMerchants.get(i);
				if(l.getId() == merchantId)
				{
					
					selectedIndex= i + 1;
				}
			}
		}catch(Exception e){
			throw new Exception(e);
		}
		if(selectedIndex  == -1)
		{
			selectedIndex = 0;
		}
		return selectedIndex;
	}
	/**
	 * notifyDataSetChanged makes the list redraw, so getView applies the new bold row.
	 */
	public void setSelectedIndex(int index){
		selectedIndex = index ;
		notifyDataSetChanged();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = super.getView(position, convertView, parent);

            // Rows are recycled, so colour and typeface are reset on every call, not only on the
            // selected row.
            view.setBackgroundColor(getResources().getColor( R.color.transparent));
            if(view instanceof TextView){
            	TextView tv = (TextView)view;
            	tv.setTextColor( getResources().getColor( R.color.white));
            	tv.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
            }

        return view;

    }
}
 @Override
 public void onItemClick(AdapterView<?> parent, View view, int position,
         long id) {
		 isOpenForTheFirstTime = false;
		 mMerchantAdapter.setSelectedIndex(position);
		 SMerchant merchant = null;
		 // Position 0, or any position outside 1..size, clears the selection to -1; otherwise the
		 // merchant at position - 1 becomes the static selection.
		 if(position == 0 || position > mMerchants.size() || position < 0){
			 iSelectedMerchantId = -1;
		 }else{
			 merchant = mMerchants.get(position - 1);
			 iSelectedMerchantId = merchant.getId();
		 }
		 
		 //When opened for a result, hand it back and close
		 if(getActivity().getIntent().getExtras() != null && 
				 getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")){
			 if(position == 0 || position > mMerchants.size() || position < 0){
				 iSelectedMerchantId = -1;
			 }else{
				 merchant = mMerchants.get(position - 1);
				 iSelectedMerchantId = merchant.getId();
			 }
			 // The activity's own intent goes back unchanged as the result data, so the caller
			 // reads the choice through getCurrentMerchantId and not from extras.
			 Intent i = getActivity().getIntent();
			 getActivity().setResult(Activity.RESULT_OK, i);
			 getActivity().finish();
		 }
		 menuType = null;
     
 }
 @Override
 public void onDestroy(){
	 // Undoes the registration made in init, so the receiver stops reloading once the fragment is
	 // gone.
	 LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadMerchantsMenuReceiver);
	 mReloadMerchantsMenuReceiver = null;
	 super.onDestroy();
 }
}
