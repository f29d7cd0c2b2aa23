/*
 * Lists coupon history filter choices and hands the chosen one back. reloadAdapter builds the list
 * from "All" plus one label for each coupon status found among the new or used coupons, optionally
 * limited to one merchant's campaigns. A tap stores the position in the static mSelectedType,
 * which is used to highlight that row the next time the list is built; setOpenFirstTime resets it
 * to -1. When the hosting activity's intent carries INTENT_PARAM_CLOSE_AFTER_RESULT, the tap
 * returns the index and label as the activity result and finishes the activity.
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
 * A fragment to show coupon history filter types for selecting
 * 
 */
@SuppressLint("InflateParams")
public class CouponHistorySelectFragment extends Fragment implements AdapterView.OnItemClickListener {

    public Constants.MenuType menuType;
    private ListView mListView;
    private Logger LOG = LoggerFactory.getLogger(getClass());
    private FilterItemAdapter mHistoryTypeAdapter;
    
    /**
     * Result extra keys: the selected index into the filter list and that entry's label.
     */
    public static final String SELECTED_HISTORY_ID_PARAMS_BACK = "CouponHistorySelectFragment:SelectedHistoryId";
    public static final String SELECTED_HISTORY_NAME_PARAMS_BACK = "CouponHistorySelectFragment:SelectedHistoryName";
    /**
     * Static, so the last selection is shared across every instance; -1 means none, which leads to
     * "All" being highlighted.
     */
    public static int mSelectedType = -1;
    private List<String> lstTypes;
    /**
     * Set by setOpenFirstTime and cleared on any item click.
     */
    private static boolean isOpenForTheFirstTime=false;
    

    public static int HISTORY_SELECT_REQUEST_CODE = 1113 + 2;

    
    /**
     * Resets the shared selection so that the next list built highlights "All" again.
     */
    public static void setOpenFirstTime(){
        isOpenForTheFirstTime = true;
        mSelectedType = -1;
    }
    
    
    /**
     * @throws Exception
     * 
     */
    private void init() throws Exception {

        // Finds the list view and builds the adapter; any failure is rewrapped and then logged by
        // onActivityCreated.
        LOG.info("init");
        try {
            Bundle extras = getActivity().getIntent().getExtras();
            mListView = (ListView) getView().findViewById(R.id.locationsListView);
            reloadAdapter();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * @throws Exception
     * 
     */
    private void reloadAdapter() throws Exception {

        LOG.info("reload Adapter");
        // unload old adapter
        mHistoryTypeAdapter = null;

        try {

            // Nothing is built if the layout has no list view.
            if (mListView != null) {
                
                Bundle bundle = getArguments();
                
               
                SMerchant currentMerchant = null;
                // The merchant filter and the new/used choice come from arguments under
                // MyCouponsFragment-prefixed keys. New coupons are the default when the flag is
                // absent.
                if(bundle!=null && bundle.containsKey("MyCouponsFragment:MerchantIdParams")){
                    int merchantId = bundle.getInt("MyCouponsFragment:MerchantIdParams");
                    LOG.debug("receive merchant id: "+merchantId);
                    currentMerchant = SClientManager.getInstance().getMerchantById(getActivity(), merchantId);
                }
                
                boolean isNewCoupons = true;
                if(bundle!=null && bundle.containsKey("MyCouponsFragment:IsNewCouponsParams")){
                    isNewCoupons = bundle.getBoolean("MyCouponsFragment:IsNewCouponsParams");
                }
                
                
                lstTypes = new ArrayList<String>(3);
                lstTypes.add("All");
                
                List<SCoupon> lstCoupons;
                
                if(isNewCoupons){
                    // Copied into a new ArrayList so that removing other merchants' coupons leaves
                    // the manager's collection unchanged.
                    lstCoupons = new ArrayList<SCoupon>(SClientManager.getInstance().getAllNewCoupons(getActivity()));
                } else {
                    lstCoupons = new ArrayList<SCoupon>(SClientManager.getInstance().getAllUsedCoupons(getActivity()));
                }
                
                if(currentMerchant!=null){
                    
                    SCampaign campaign = null;
                    
                    for(int i=0;i<lstCoupons.size();i++){
                        SCoupon coupon = lstCoupons.get(i);
                        campaign = SClientManager.getInstance().getCampaignById(getActivity(), coupon.getCampaignId());
                        
                        //remove coupons that are from other merchants
                        
                        if(campaign == null || campaign.getMerchantId().intValue() != currentMerchant.getId()){
                            // Coupons whose campaign is missing or belongs to another merchant are
                            // dropped. Removing the coupon and then decrementing i keeps the scan
                            // on the element that shifted into that slot. For example, a removal
                            // at i=2 moves the next coupon to index 2, and i-- together with the
                            // loop's i++ revisits index 2.
                            lstCoupons.remove(coupon);
                            i--;
                        }
                    }
                }
                
                
                // Each status label is added at most once, in the order its first coupon appears;
                // REDEEMED and REDEEMED_OFFLINE share one label. For example, coupons [EXPIRED,
                // NEW, EXPIRED] give All, expired, New.
                boolean hasAddedRedeem = false;
                boolean hasAddedExpired = hasAddedRedeem;
                boolean hasAddedNew = hasAddedRedeem;
                
                for (SCoupon coupon : lstCoupons) {
                    
                    if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED || coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) { 
                        if (!hasAddedRedeem) {
                            lstTypes.add(getString(R.string.redeemed_text));
                            hasAddedRedeem = true;
                        }
                    } else if (coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
                        if (!hasAddedExpired) {
                            lstTypes.add(getString(R.string.expired_text));
                            hasAddedExpired = true;
                        }
                    } else if (coupon.getStatus() == SCoupon.CouponStatus.NEW) { //new
                        if (!hasAddedNew) {
                            lstTypes.add("New");
                            hasAddedNew = true;
                        }
                    }
                    
                    // Stops scanning once all three labels are present.
                    if(hasAddedRedeem && hasAddedExpired && hasAddedNew) break;
                }
                
                
                mHistoryTypeAdapter = new FilterItemAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, lstTypes);

                mListView.setAdapter(mHistoryTypeAdapter);
                mListView.setOnItemClickListener(this);

                // Highlights the stored selection, or row 0 ("All") when there is none.
                if (mSelectedType > -1) {
                    mHistoryTypeAdapter.setSelectedIndex(mSelectedType);
                } else {
                    mHistoryTypeAdapter.setSelectedIndex(0);
                }
                
            }

        } catch (Exception ex) {
            throw new Exception(ex);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.info("onCreateView");
        return inflater.inflate(R.layout.location_select_fragment, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOG.info("onActivityCreated");
        try {
            // The list is built here because init needs getView(), which exists only after
            // onCreateView; errors are only logged.
            init();
        } catch (Exception ex) {
            Utils.printException(ex, LOG);
        }

        super.onActivityCreated(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOG.info("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        isOpenForTheFirstTime = false;
        mHistoryTypeAdapter.setSelectedIndex(position);
        
        
        // Position 0, negative positions and positions above the list size map to 0 ("All"); every
        // other position is kept as it is.
        if(position==0 || position > lstTypes.size() || position < 0){
            mSelectedType  = 0;
        } else {
            mSelectedType = position;
        }
        
        Bundle extras = getActivity().getIntent().getExtras();
        
        if (extras != null) {
            	
            // The selection is returned only when the launching intent asks for it. The activity's
            // own intent is reused as the result data, carrying the index and its label, and the
            // activity then finishes.
            if(extras.containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")){
            	
                if(position==0 || position > lstTypes.size() || position < 0){
                    mSelectedType  = 0;
                } else {
                    mSelectedType = position;
                }
                
                Intent returnIntent = getActivity().getIntent();
                returnIntent.putExtra(SELECTED_HISTORY_ID_PARAMS_BACK, mSelectedType);
                
                String historyName = lstTypes.get(mSelectedType);
                
                
                returnIntent.putExtra(SELECTED_HISTORY_NAME_PARAMS_BACK, historyName);

                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        }

        menuType = null;
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Renders filter rows as white text on a transparent background and shows the row at
     * selectedIndex in bold.
     */
    class FilterItemAdapter extends ArrayAdapter<String> {

        Logger LOG = LoggerFactory.getLogger(getClass());

        public FilterItemAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Stays at -1 until set, so that no row is bold before the first call to setSelectedIndex.
         */
        private int selectedIndex = -1;

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            // Redraws the rows so that the bold style moves to the new selection.
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            v.setBackgroundColor(getResources().getColor(R.color.transparent));
            if(v instanceof TextView){
                TextView tv = (TextView) v;
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setTypeface(null, position == selectedIndex ? Typeface.BOLD : Typeface.NORMAL);
            }   
                        
            return v;
        }

    }
}
