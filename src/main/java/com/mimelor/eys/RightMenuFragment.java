/*
 * Shows the right-hand menu as a list and turns each tap into a local broadcast that other screens
 * act on. A tap first selects the row in the inner adapter. For location-bound types it then
 * checks the stored location: with several malls and none chosen, it broadcasts a select-location
 * request carrying the tapped type; otherwise it picks the only location if needed and broadcasts
 * the menu click. The adapter keeps three parallel lists of titles, types and icons indexed by
 * row. A login/logout broadcast, registered in init and removed in onDestroy, makes the list
 * redraw so the signed-in rows and name show.
 */
package com.mimelor.eys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants.MenuType;
import com.mimelor.eys.fragments.LocationSelectFragment;
import com.mimelor.model.SLocation;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RightMenuFragment extends Fragment {
	/**
	 * Action of the menu-click broadcast; the tapped type rides under the "RM" key and an optional
	 * object id under "objectId".
	 */
	public static final String BroadcastOnClickRightMenuListner = "OnClickRightMenuListner";
	/**
	 * Action of the broadcast asking the host to show location selection; a pending type rides
	 * under "pendingMenuType".
	 */
	public static final String BroadcastOnSelectLocationAaction = "OnSelectLocationListner.onSelectLocation()";

	private RighMenuListAdapter mAdapter;
	private ListView mListView;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.right_menu_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs before the superclass call; init needs getView(), which is set once onCreateView
		// has returned, and it registers the receiver that onDestroy removes.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void init() {
		mListView = (ListView) getView().findViewById(R.id.rightMenuListView);
		// Rows are inflated from their own cell layout in the overridden getView, so the resource
		// passed here is not used for rows.
		mAdapter = new RighMenuListAdapter(getActivity(), R.layout.text_resource_cell_view);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection is stored before the checks, so getSelectedItemType reports this row
				// even when the no-network alert or the location prompt stops the action.
				mAdapter.setSelectedIndex(position);
				Constants.MenuType type = mAdapter.getItemType(position);
				Log.d("rightMenu", "item click with type: " + type);
				if (type != null) {
					// Store finder needs the network; without it only an alert is shown and no
					// broadcast is sent.
					if (type == Constants.MenuType.STORE_FINDER && !Utils.isNetworkAvailable(getActivity())) {
						Utils.showNoInternetAlert(getActivity());
					} else {

						// Only these types go on; any other type is selected but sends nothing.
						// The adapter's only types are SIGN_IN and SIGN_OUT, and both are in this
						// set.
						if (type == Constants.MenuType.STORE_FINDER || type == Constants.MenuType.CONNECT_WITH_US
								|| type == Constants.MenuType.CONCIERGE || type == Constants.MenuType.STORE_LOCATOR
								|| type == Constants.MenuType.STORE_DIRECTORY || type == Constants.MenuType.SIGN_IN
								|| type == Constants.MenuType.SIGN_OUT) {

							Integer lid = LocationSelectFragment.getCurrentLocationId(getActivity());
							Log.d("rightMenu", "location id: " + lid);

							// No location chosen yet: ask the user when there are several malls, otherwise pick the only one
							if ((lid == null || lid.intValue() == -1)) {

								if (Utils.isHaveMultipleMalls(getActivity())) {
									Utils.showAlertDialog(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), null);
									// The tapped type goes with the request so the host can send
									// this click once a location is chosen; the return skips the
									// click broadcast for now.
									BroadcastOnSelectLocation(getActivity(), type);
									return;
								} else {
									// Single-mall case: the first listed location becomes current;
									// if the list is null or empty nothing is stored and the click
									// is still broadcast.
									List<SLocation> lstLocations = Utils.getListLocations(getActivity());
									if (lstLocations != null && lstLocations.size() > 0) {
										LocationSelectFragment.setCurrentLocation(getActivity(), lstLocations.get(0).getId());
									}
								}
							}

							System.gc();
							// objectId is left null, so the broadcast carries only the type.
							BroadcastOnClickRightMenuListner(getActivity(), type, null);
						} 
					}
				}
			}
		});

		// Paired with the unregister in onDestroy; LocalBroadcastManager delivers only within this
		// app's process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginOutReceiver, new IntentFilter("LOG_IN_OUT_MESSAGE"));
	}

	/**
	 * Only redraws the list, which makes getCount and the Sign In title re-read the signed-in
	 * state.
	 */
	private BroadcastReceiver mLoginOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Safe to call before init has created the adapter; a redraw re-checks sign-in state in
	 * getCount and getView.
	 */
	public void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Null until init creates the adapter; RightMenuView passes this to the location page as the
	 * item that opened it.
	 */
	public Constants.MenuType getSelectedItemType() {
		if (mAdapter != null) {
			return mAdapter.getSelectedItemType();
		}
		return null;
	}

	public void clearSelection() {
		if (mAdapter != null) {
			// -1 is outside the list, so setSelectedIndex takes its reset branch and redraws.
			mAdapter.setSelectedIndex(-1);
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginOutReceiver);
		mLoginOutReceiver = null;
		super.onDestroy();
	}

	public static void BroadcastOnSelectLocation(Activity activity, MenuType type) {
		// The logger is named after the calling activity's class, not this fragment.
		Logger LOG = LoggerFactory.getLogger(activity.getClass());
		LOG.info("Broadcast On Select Location");
		Intent intent = new Intent(BroadcastOnSelectLocationAaction);
		if (type != null) {
			// The matching MenuType.detachFrom call in RightMenuView reads the type back with this
			// same key.
			type.attachTo(intent, "pendingMenuType");
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	public static void BroadcastOnClickRightMenuListner(Activity activity, MenuType type, Integer objectId) {
		Logger LOG = LoggerFactory.getLogger(activity.getClass());
		LOG.info("Broadcast On click right menu");
		Intent intent = new Intent(BroadcastOnClickRightMenuListner);
		if (type != null) {
			type.attachTo(intent, "RM");
		}
		if (objectId != null) {
			intent.putExtra("objectId", objectId);
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	private class RighMenuListAdapter extends ArrayAdapter<String> {

		/**
		 * -1 means no selection; any other value is a row index into objectTypes.
		 */
		private int					selectedIndex		= -1;

		private Logger				LOG					= LoggerFactory.getLogger(this.getClass());

		/**
		 * objectTitles, objectTypes and objectDrawableRes are parallel: entry i of each describes
		 * row i, so they must keep the same length and order.
		 */
		private ArrayList<String>	objectTitles		= new ArrayList<String>(Arrays.asList("Sign In", "Sign out"));

		private ArrayList<MenuType>	objectTypes			= new ArrayList<MenuType>(Arrays.asList(
																MenuType.SIGN_IN,
																MenuType.SIGN_OUT));

		private ArrayList<Integer>	objectDrawableRes	= new ArrayList<Integer>(Arrays.asList(
																R.drawable.n_icon_sign_in,
																R.drawable.n_icon_sign_out));

		private int					uniqueTypesCount	= 1;
		/**
		 * Taken once from objectTitles when the adapter is built. getCount hides the last entry
		 * when signed out: 2 rows when signed in, 1 (just Sign In) when signed out.
		 */
		private int					objectsCount		= objectTitles.size();

		public RighMenuListAdapter(Context context, int resource) {
			super(context, resource);
		}

		public void setSelectedIndex(int index) {
			LOG.debug("setSelectedIndex: " + index);
			// With two types: index 1 selects Sign out and redraws; index 5 or -1 clears to -1 and
			// redraws; an in-range header type leaves the old selection untouched with no redraw.
			if (objectTypes != null && index < objectTypes.size() && index >= 0) {
				if (objectTypes.get(index) != MenuType.SELECT_A_MALL && objectTypes.get(index) != MenuType.SETTINGS_HEADER) {
					this.selectedIndex = index;
					this.notifyDataSetChanged();
				}
			}
			else {
				this.selectedIndex = -1;
				this.notifyDataSetChanged();
			}
		}

		public MenuType getItemType(int index) {
			// An index at or past the end gives null, which the click handler treats as no action.
			return objectTypes != null && index < objectTypes.size() ? objectTypes.get(index) : null;
		}

		/**
		 * A type is returned only for a stored index of 0 or above and inside the list. Any other index
		 * gives null.
		 */
		public MenuType getSelectedItemType() {
			return objectTypes != null && selectedIndex < objectTypes.size()
				&& selectedIndex >= 0
				? objectTypes.get(selectedIndex)
				: null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuType type = objectTypes.get(position);

			try {
				TextView v;
				if (convertView == null) {
					// A null convertView means no recycled row is offered, so a new cell is
					// inflated; otherwise the recycled TextView is reused.
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = (TextView) vi.inflate(R.layout.right_nav_text_resource_cell_view, parent, false);
				} else {
					v = (TextView) convertView;
				}

				// When signed in, the Sign In row shows the user's full name instead of its title.
				if (type == MenuType.SIGN_IN && SClientManager.getInstance().isSignedIn(getActivity())) {
					v.setText(SClientManager.getInstance().getFullName(getActivity()));
				} else {
					v.setText(objectTitles.get(position));
				}

				// -1 in objectDrawableRes marks a row with no icon; otherwise the icon goes on the
				// left with 15dp padding converted to pixels.
				if (objectDrawableRes.get(position) != -1) {
					v.setCompoundDrawablesWithIntrinsicBounds(objectDrawableRes.get(position), 0, 0, 0);
					v.setCompoundDrawablePadding(Utils.convertDpToPixel(15.0f, getActivity()));
				}

				v.setBackgroundColor(getResources().getColor(R.color.transparent));

				return v;
			} catch (Exception ex) {
				// Any failure while binding is logged and the method returns null instead of a
				// view.
				Utils.printException(ex, LOG);
			}

			return null;
		}

		@Override
		public int getCount() {
			// Sign out is last in the lists, so dropping the count by one hides it when signed
			// out.
			return SClientManager.getInstance().isSignedIn(getActivity()) ? objectsCount : objectsCount - 1;
		}

		@Override
		public int getItemViewType(int position) {
			MenuType type = objectTypes.get(position);
			return type == MenuType.SELECT_A_MALL ? 0 : (type == MenuType.SETTINGS_HEADER ? 1 : 2);
		}

		@Override
		public int getViewTypeCount() {
			return uniqueTypesCount;
		}
	}
}
