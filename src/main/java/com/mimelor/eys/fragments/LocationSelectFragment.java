/*
 * Shows a list of malls, with an "All Malls" row first, and records the user's choice as a stored
 * user default keyed by CURRENT_SELECTED_LOCATION_KEY. The fragment builds its list in init
 * through reloadAdapter, sorting the locations from SClientManager by name. It rebuilds the list
 * whenever a "BroadcastActiveCategoriesOrLocationsUpdated" local broadcast arrives, until
 * onDestroy unregisters the receiver. A row tap stores the choice and sends a local broadcast with
 * the selection. Static helpers let other screens read or write the stored location id without an
 * instance.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorActivity;
import com.mimelor.model.SLocation;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSelectFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Sorted by name in reloadAdapter; list row i+1 shows mLocations[i], so onItemClick and
	 * computeSelectedIndex depend on this order matching the adapter's strings.
	 */
	private ArrayList<SLocation> mLocations;

	private ListView mListView;
	private LocationAdapter mLocationAdapter;

	public static int LOCATION_SELECT_REQUEST_CODE = 1111;
	
	public static final String CURRENT_SELECTED_LOCATION_KEY = "CURRENT_SELECTED_LOCATION_KEY";
	public static final String BroadcastOnLocationSelectedListnerAaction = "OnLocationSelectedListner";

	public Constants.MenuType menuType;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.info("on Create View");

		return inflater.inflate(R.layout.location_select_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.info("on Activity Created");
		
		// Any failure while wiring the views is logged and swallowed, so the fragment still
		// attaches even if the list cannot be built.
		try {
			init();
		} catch (Exception ex) {
			Utils.printException(ex, LOG);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// if you need preform any operations which save the state
		// override this method
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns -1 when the app has a single mall, when nothing is stored, or when the stored text
	 * does not parse; for example "42" gives 42 and "abc" gives -1.
	 */
	public static Integer getCurrentLocationId(Context c) {
		Integer result;

		if (!Utils.isHaveMultipleMalls(c)) {
			result = -1;
		} else {
			String currentLocationIdStr = SClientManager.getInstance().getUserDefault(c, CURRENT_SELECTED_LOCATION_KEY);
	
			if (currentLocationIdStr == null) {
				result = -1;
			} else {
				int currentLocationId = -1;
	
				if (currentLocationIdStr != null) {
					try {
						currentLocationId = Integer.parseInt(currentLocationIdStr); 
					} catch (Exception ex) {
						
					}
				}
				
				if (currentLocationId == -1) {
					result = -1; 
				} else {
					result = currentLocationId;
				}
			}
		}

		return result;
	}
	
	/**
	 * Looks up the location with the fixed id 1 in SClientManager; the stored selection is not
	 * read here.
	 */
	public static SLocation getCurrentLocation(Context c) {
		Integer currentLocationId= 1;
		
		SLocation result = SClientManager.getInstance().getLocationById(c, currentLocationId);
		
		return result;
	}

	public static String getCurrentLocationTitle(Context c) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
		LOG.info("get Current location title");
		
		String result;
		
		SLocation loc = getCurrentLocation(c);
		
		// Falls back to the app name string when no location or no name is found.
		if (loc == null || loc.getName() == null) {
			LOG.warn("location name was null");
			
			result = c.getResources().getString(R.string.app_name_without_space);
		} else {
			LOG.info("locatoin title: " + loc.getName());
			
			result = loc.getName();
		}
	
		return result;
	}
	
	public static void setCurrentLocation(Context c, Integer locationId) {
		// Writes only when the app has multiple malls; a null id stores null under the key.
		if (Utils.isHaveMultipleMalls(c)) {
			Logger LOG = LoggerFactory.getLogger(c.getClass());
			
			LOG.debug("Set current location with id: " + locationId);
			
			if (locationId == null) {
				SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, null);
			} else {
				SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, locationId.toString());
			}
		}
	}
	
	/**
	 * Unlike setCurrentLocation, this writes regardless of the mall count, then sends a
	 * "LOCATION_CHANGE_RECEIVER" local broadcast so listeners can react.
	 */
	public static void setCurrentLocationAndBroadcastIt(Context c, Integer locationId) {
		Logger LOG = LoggerFactory.getLogger(c.getClass());
		
		LOG.debug("Set current location by id: " + locationId + ", then broad cast");
		
		if (locationId == null) {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, null);
		} else {
			SClientManager.getInstance().setUserDefault(c, CURRENT_SELECTED_LOCATION_KEY, locationId.toString());
		}
		
		  Intent intent = new Intent("LOCATION_CHANGE_RECEIVER");

		  LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
		
	}

	private void init() throws Exception {
		LOG.info("init");
		try {
			if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_SHOW_TITLE")) {
				MimelorActivity activity = (MimelorActivity)getActivity();
				
				activity.getSupportActionBar().setTitle("Select a Mall");	
				getActivity().setTitle("Select a Mall");
			}
			
			mListView = (ListView) getView().findViewById(R.id.locationsListView);
			Button backBtn = (Button) getView().findViewById(R.id.locationListBackBtn);
			// The back button reports a cancelled selection with no location.
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BroadcastOnLocationSelectedListner(getActivity(), null, true);
				}
			});

			reloadAdapter();
			
			// Registered here and unregistered in onDestroy, so the list is rebuilt whenever
			// categories or locations change while the fragment lives.
			IntentFilter intentFilter = new IntentFilter("BroadcastActiveCategoriesOrLocationsUpdated");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadLocationsMenuReceiver, intentFilter);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	private void reloadAdapter() {
		LOG.info("reload adapter");
		
		// Cleared first so the adapter stays null if the list view or location list is missing,
		// which refresh then treats as an error.
		mLocationAdapter = null;
		
		if (mListView != null) {
			ArrayList<String> objects = new ArrayList<String>();
	
			SLocation selectedLocation = getCurrentLocation(getActivity());
			Integer selectedLocationId = -1;
			if(selectedLocation!=null)
			 selectedLocationId = selectedLocation.getId(); 
			 
			mLocations = SClientManager.getInstance().getAllLocations(getActivity());
			if (mLocations != null) {
				try {
					Collections.sort(mLocations, new Comparator<SLocation>() {
						 
						@Override
						public int compare(SLocation lhs, SLocation rhs) {
							int result;
								
							try {
								
								result = lhs.getName().compareTo(rhs.getName());
							} catch (Exception e) {
								Utils.printException(e, LOG);
	
								result = 1;
							}
	
							return result;
						}
					});
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
	
				int selectedIndex = -1;
				// Row 0 is the "All Malls" entry, which shifts every location down by one.
				objects.add("All Malls");
				for (int i = 0; i < mLocations.size(); i++) {
					SLocation l = mLocations.get(i);
					objects.add(l.getName());
	
					if (l.getId() == selectedLocationId.intValue()) {
						selectedIndex = i+1; // all locations
					} 
				} // for
						
				// With no match the "All Malls" row is selected; for example, sorted [A id 7, B id
				// 3] with selected id 3 gives index 2, and id 9 gives 0.
				if (selectedIndex == -1) {
					selectedIndex = 0;
				}
				
				mLocationAdapter = new LocationAdapter(getActivity(), R.layout.location_cell_view, R.id.locationCellTextView, objects);
				mListView.setAdapter(mLocationAdapter);
				mListView.setOnItemClickListener(this);
				
				
				mLocationAdapter.setSelectedIndex(selectedIndex);
			}
		}
	}
	
	public void refresh() {
		LOG.info("refresh");
		
		try {
			// If the adapter was never built, the null access throws and is logged instead of
			// crashing.
			int sid = mLocationAdapter.computeSelectedIndex();
			mLocationAdapter.setSelectedIndex(sid);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}
	
	/**
	 * The intent always carries isCanceled; locationId is added only when a location is given, so
	 * receivers must treat its absence as "All Malls" or a cancel.
	 */
	public static void BroadcastOnLocationSelectedListner(Activity activity, SLocation selectedLocation, boolean isCanceled) {
		LoggerFactory.getLogger(activity.getClass()).info("Broadcast Location select listener");
		
		Intent intent = new Intent(BroadcastOnLocationSelectedListnerAaction);
		intent.putExtra("isCanceled", isCanceled);
		
		if (selectedLocation != null) {
			intent.putExtra("locationId", selectedLocation.getId());
		}

		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	
	@Override
	public void onClick(View v) {
		LOG.info("onclick");
		
		BroadcastOnLocationSelectedListner(getActivity(), null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LOG.info("on Item Click");
		// For these menu types the "All Malls" row is not accepted: an alert is shown and nothing
		// is stored or broadcast.
		if (menuType!=null && position==0 && (menuType==Constants.MenuType.CONNECT_WITH_US ||menuType==Constants.MenuType.STORE_LOCATOR || menuType==Constants.MenuType.STORE_DIRECTORY || menuType==Constants.MenuType.STORE_FINDER || menuType==Constants.MenuType.CONCIERGE)) {
			Utils.showAlertDialog(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), null);
		} else {
			mLocationAdapter.setSelectedIndex(position);
			SLocation l = null;
			
			LOG.debug("location select position: " + position + ", list size: " + mLocations.size());
			 
			// Row 0 or any position outside the list clears the stored location; otherwise row p
			// maps to mLocations[p-1].
			if (position==0 || position > mLocations.size() || position < 0) {
				setCurrentLocation(getActivity(), null);
			} else {
				l = mLocations.get(position-1);
				setCurrentLocation(getActivity(), l.getId());
			}
			BroadcastOnLocationSelectedListner(getActivity(), l, false);
			// When the launching intent asks to close after a result, the choice is stored again
			// and broadcast, the same intent is returned with RESULT_OK, and the activity
			// finishes.
			if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey("INTENT_PARAM_CLOSE_AFTER_RESULT")) {
				
				if (position==0 || position > mLocations.size() || position < 0) {
					setCurrentLocation(getActivity(), null);
				} else {
					SLocation l1 = mLocations.get(position-1);
					setCurrentLocationAndBroadcastIt(getActivity(), l1.getId());
				}
				
				LOG.debug("selected location: " + getCurrentLocation(getActivity()));

				Intent i = getActivity().getIntent();
				getActivity().setResult(Activity.RESULT_OK, i);				
				getActivity().finish();
			}

			// Resetting menuType means the "All Malls" restriction applies to only one accepted
			// selection.
			menuType=null;
		}
	}
	
	@Override
	public void onDestroy() {
		LOG.info("on destroy");

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLocationsMenuReceiver);
		mReloadLocationsMenuReceiver = null;
		
		super.onDestroy();
	}
	

	private BroadcastReceiver mReloadLocationsMenuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("Reload Locatoins Menu on receive");
			reloadAdapter();
		}
	};

	@SuppressWarnings("unused")
	private class LocationAdapter extends ArrayAdapter<String> {

		private Logger LOG = LoggerFactory.getLogger(getClass());

		public LocationAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		/**
		 * Uses the stored id from getCurrentLocationId and the same +1 offset as reloadAdapter;
		 * returns -1 when no list has been loaded and 0 when no location matches.
		 */
		public int computeSelectedIndex() {
			LOG.info("compute Selected index");
			
			int result;
			
			if (mLocations == null) {
				result = -1;
			} else {
				Integer selectedLocationId = getCurrentLocationId(getActivity());
				int selectedIndex = -1;

				for (int i = 0; i < mLocations.size(); i++) {
					SLocation l = mLocations.get(i);

					if (l.getId() == selectedLocationId.intValue()) {
						selectedIndex = i+1; // +1 for all locations ...
					}
				} // for

				if (selectedIndex == -1) {
					selectedIndex = 0;
				} // if

				LOG.debug("selectedIndex: " + selectedIndex);
				result = selectedIndex;
			}
			
			return result;
		}
		
		/**
		 * The index is not stored; the call only makes the list redraw its rows.
		 */
		public void setSelectedIndex(int index) {
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// Each row, including recycled ones, is given a transparent background.
			view.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			return view;
		}
	}
}
