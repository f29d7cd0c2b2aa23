/*
 * Shows organiser names taken from event campaigns as a list headed by "All Organisers", and hands
 * the picked name and id back to the calling activity. reloadAdapter resolves each event's
 * organiser name through getOrganiserName and keeps only the first event for each distinct name.
 * It stores ids in lstOrganiserIds one slot behind lstTypes, because row 0 has no id. The chosen
 * row is kept in a static field, so it survives reloads and new instances, and setOpenFirstTime
 * resets it.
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
import com.mimelor.eys.R;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment that owns the list view, the two parallel lists and the adapter, and handles its own
 * row clicks.
 */
@SuppressLint("InflateParams")
public class OrganiserSelectFragment extends Fragment 
implements AdapterView.OnItemClickListener{
	 private Logger LOG = LoggerFactory.getLogger(getClass());
	 
	 public static final String ALL_ORGANISERS_TEXT = "All Organisers";
	/**OUTPUT PARAMETERS*/
	 public static final String SELECTED_ORGANISER_NAME_PARAMS_BACK = "RewardsSortSelectFragment:SelectedOrgansierNameBack";
	 public static final String SELECTED_ORGANISER_ID_PARAMS_BACK = "RewardsSortSelectFragment:SelectedOrganiserIdBack";
	 
	/**
	 * Holds a row index, not an organiser id; -1 means nothing is chosen, and the list then loads
	 * with row 0 in bold.
	 */
	private static int mSelectedType = -1;
	 private static boolean isOpenForTheFirstTime = false;

	 public static int ORGANISER_SELECT_REQUEST_CODE = 1118;
	 
	 private List<String> lstTypes;
	 private List<Integer> lstOrganiserIds;
	 
	 private CampaignTypeAdapter mCampaignTypeAdapter;
	 
	 private ListView mListView;
	 public static void setOpenFirstTime(){
		 isOpenForTheFirstTime = true;
		 mSelectedType = -1;
	 }
	 private void init() throws Exception{
		 LOG.info("init");
		 try{
			// Set first, because reloadAdapter does nothing while mListView is null.
			mListView = (ListView)getView().findViewById(R.id.locationsListView);
			 /**first load*/
			 reloadAdapter();
			 // Reloads the list on each broadcast, as in MerchantSelectFragment; unregistered in onDestroy.
			 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadMerchantsMenuReceiver,
					 new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated"));
		 }catch(Exception e){
			 throw new Exception(e);
		 }
		 
	 }
	 /**
	  * Adds the name unless it is already listed
	  * @return true if the name was added
	  */
	 private boolean addNewNameToList(String newName){
		 // Creates the list lazily and compares names with equals, so names that differ only in
		 // case or spacing get separate rows.
		 if(lstTypes == null){
			 lstTypes = new  ArrayList<String>();
		 }
		
		 for(String name : lstTypes){
			 if(name.equals(newName)){
				 return false;
			 }
		 }
		 lstTypes.add(newName);
		 return true;
	 }
	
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
	 private void reloadAdapter()throws Exception
	{
		LOG.info("reload Adapter");
		mCampaignTypeAdapter = null;
		try{
			 if(mListView != null){
				 // Capacity 3 is only a starting size and the list grows as needed; both lists are
				 // rebuilt from scratch on every reload.
				 lstTypes = new ArrayList<String>(3);
				 lstTypes.add(ALL_ORGANISERS_TEXT);
				 lstOrganiserIds = new ArrayList<Integer>();
				 
				 List<SEvent> lstEvents = SClientManager.getInstance().
							getEventCampaigns(getActivity(), null);
				 for(SEvent event : lstEvents){
					String organiserName = getOrganiserName(event);
					// Only the first event for each name stores an id, which keeps
					// lstOrganiserIds[k-1] paired with lstTypes[k]; e.g. events named X, Y, X give
					// rows [All Organisers, X, Y] and ids [idX, idY].
					if(addNewNameToList(organiserName)){
						// A missing id is kept as 0, as in getOrganiserName.
						Integer organiserId = event.getOrganiser().getId();
						lstOrganiserIds.add(organiserId != null ? organiserId : 0);
					}
				 }
				 mCampaignTypeAdapter = new CampaignTypeAdapter(getActivity(), 
							R.layout.location_cell_view, R.id.locationCellTextView, lstTypes);
				 mListView.setAdapter(mCampaignTypeAdapter);
				 mListView.setOnItemClickListener(this);
				 // Restores the static row choice across reloads; -1 falls back to row 0.
				 if(mSelectedType > -1){
					 mCampaignTypeAdapter.setSelectedIndex(mSelectedType);
				 }else{
					 mCampaignTypeAdapter.setSelectedIndex(0);
				 }
			}
		}catch(Exception e){
			throw new Exception(e);
		}
		

	}
	 /**
	  * Looks the organiser up in the store that matches its type, skipping the lookup when the id
	  * is null or 0. A null type returns an empty string; otherwise an empty or missing name
	  * becomes the app name string, so several unnamed organisers collapse into one row.
	  */
	 private String getOrganiserName(SEvent event ){
			String organiserName = "";
			SEvent.OrganiserType organizerType = event.getOrganiser().getType( );
	    	Integer oid = event.getOrganiser().getId();
	    	LOG.debug("organizerId: " + event.getOrganiser().getId());
	    	if ( oid == null )
	    		oid = ( int )0;
	    	LOG.debug("organizerType: " + organizerType + ", oid: " + oid);
	    	if ( organizerType != null )
			{
	    		if ( organizerType == SEvent.OrganiserType.ORGANISER && oid != 0 )
				{
					SOrganiser organiser = SClientManager.getInstance().getOrganiserById( getActivity(),
							event.getOrganiser().getId() );
					if ( organiser != null )
						organiserName = organiser.getName();
				}
				else if ( organizerType == SEvent.OrganiserType.OUTLET && oid != 0 )
				{
					SOutlet organiser = SClientManager.getInstance().getOutletById( getActivity(), 
							event.getOrganiser().getId() );
					if ( organiser != null )
						organiserName = organiser.getName();
				}
				else if ( organizerType == SEvent.OrganiserType.MERCHANT && oid != 0 )
				{
					SMerchant organiser = SClientManager.getInstance().getMerchantById( getActivity(), 
							event.getOrganiser().getId() );
					if ( organiser != null )
						organiserName = organiser.getName();
				}
				else if ( organizerType == SEvent.OrganiserType.LOCATION && oid != 0 )
				{
					SLocation location = SClientManager.getInstance().getLocationById( getActivity(), 
							event.getOrganiser().getId() );
					if ( location != null )
						organiserName = location.getName();
				}
	    		if ( organiserName == null || organiserName.trim().length() == 0 )
	    			organiserName = getResources().getString(R.string.app_name);
			}
	    	return organiserName;
		}
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        LOG.info("onCreateView");
	        return inflater.inflate(R.layout.location_select_fragment, null);
	    }
	 
	  @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        LOG.info("onActivityCreated");
	        try{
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
  * Adapter of row labels that remembers which row to draw in bold.
  */
 class CampaignTypeAdapter extends ArrayAdapter<String>{
	 Logger LOG =  LoggerFactory.getLogger(getClass());
	private int selectedIndex = -1;
	public CampaignTypeAdapter(Context context, int resource,
			int textViewResourceId, List<String> objects) {
		super(context, resource, textViewResourceId, objects);
		
	}
	
	public void setSelectedIndex(int index){
		selectedIndex = index ;
		notifyDataSetChanged();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = super.getView(position, convertView, parent);

            // Rows are recycled, so colour and typeface are reset on every call.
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
		 mCampaignTypeAdapter.setSelectedIndex(position);
		 
		 // Position 0 or a position out of range selects row 0, the all-organisers row.
		 if(position == 0 || position > lstTypes.size() || position < 0){
			 mSelectedType = 0;
		 }else{
			 mSelectedType = position;
		 }
		 
		 //When opened for a result, hand back the chosen organiser and close
		 if(getActivity().getIntent().getExtras() != null && 
				 getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")){
			Intent i = getActivity().getIntent();
		
			 if(position == 0 || position > lstTypes.size() || position < 0){
				  mSelectedType = 0;
			 }
			 else{
				 mSelectedType = position;
			 }
			 // The name is always returned, but the id only for a real organiser row, read one
			 // slot back because row 0 has none; e.g. row 2 returns lstTypes[2] and
			 // lstOrganiserIds[1].
			 String typeName = lstTypes.get(mSelectedType);
			 i.putExtra(SELECTED_ORGANISER_NAME_PARAMS_BACK, typeName);
			 if(mSelectedType > 0){
				 int organiserId = lstOrganiserIds.get(mSelectedType - 1 );
				 i.putExtra(SELECTED_ORGANISER_ID_PARAMS_BACK, organiserId);
			 }
			 
			 // Returns the activity's own intent, now carrying the extras, as the result.
			 getActivity().setResult(Activity.RESULT_OK, i);
			 getActivity().finish();
		 }
     
 }
 @Override
 public void onDestroy(){
	 	 // Undoes the registration made in init, so broadcasts stop reloading this list once the
	 	 // fragment is gone.
	 	 LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadMerchantsMenuReceiver);
		 mReloadMerchantsMenuReceiver = null;
		 super.onDestroy();
	}
}
