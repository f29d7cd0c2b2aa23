/*
 * Builds the app's left navigation menu as a fragment showing a fixed list of entries, each with a
 * title, an icon and a menu type. After the activity is created it adds a blank footer, binds the
 * adapter and registers a local broadcast receiver. Whenever the active-categories-or-locations
 * action is sent, the receiver rebuilds the adapter. A tap highlights the row and either opens the
 * social page itself or passes the row's type and info to the listener set by the host. The
 * receiver is unregistered in onDestroy.
 */
package com.mimelor.eys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.eys.Constants.MenuType;
import com.mimelor.eys.fragments.LocationSelectFragment;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class LeftMenuView extends Fragment implements OnItemClickListener{

	/**
	 * Local action name shared by the static sender below and the receiver registered in init.
	 */
	private static final String ACTIVE_CATEGORIES_OR_LOCATIONS_UPDATED_ACTION = "BroadcastActiveCategoriesOrLocationsUpdated";

	private ListView mListView;

	private LeftMenuListAdapter mAdapter;

	private OnClickLeftMenuListner mlistner;
	
	/**
	 * Rebuilds the adapter on each broadcast, which also resets the highlighted row.
	 */
	private BroadcastReceiver mReloadLeftMenuReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			reloadAdapter();
        }
    };

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.left_menu, null);
		return view;
	}
	
	/***
	 * Notifies events when catoegory or location of mall changed
	 * 
	 * @param activity
	 *            Request from activity.
	 */
	public static void BroadcastActiveCategoriesOrLocationsUpdated(
			Activity activity) {
		if (activity != null) {
			LoggerFactory.getLogger(activity.getClass()).info(
					"Broadcaes active Categories Or Locations");

			Intent intent = new Intent(
					ACTIVE_CATEGORIES_OR_LOCATIONS_UPDATED_ACTION);
			// A local broadcast is delivered only to receivers registered with the same in-process
			// manager, such as the one in init.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init runs before the superclass call; getView() is already available here because
		// onCreateView has returned.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setMenuClickListner(OnClickLeftMenuListner listner) {
		mlistner = listner;
	}

	/**
	 * Does nothing when the fragment has no view. The footer is added before reloadAdapter sets
	 * the adapter, which older Android versions require for footers. It becomes one extra list
	 * position after the eight menu rows.
	 */
	private void init() {
		if (getView() != null) {
			mListView = (ListView) getView().findViewById(R.id.leftMenuListView);
			int _100dp = Utils.convertDpToPixel(100,getActivity());
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, _100dp);
			RelativeLayout fotterView = new RelativeLayout(getActivity());

			fotterView.setLayoutParams(layoutParams);
			mListView.addFooterView(fotterView);
			reloadAdapter();

			/***
			 * Register events when category or location changed
			 */
			IntentFilter intentFilter = new IntentFilter(
					ACTIVE_CATEGORIES_OR_LOCATIONS_UPDATED_ACTION);
			// Registration happens once per init and is paired with the unregister in onDestroy.
			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(mReloadLeftMenuReceiver, intentFilter);
		}
	}

	/**
	 * Each call replaces the adapter, so the selection goes back to -1. With no list or no
	 * activity the adapter is left null.
	 */
	private void reloadAdapter() {
		mAdapter = null;
		if(mListView==null || getActivity()==null){
			return;
		}
		mAdapter =  new LeftMenuListAdapter(getActivity(),R.layout.left_nav_text_resource_cell_view);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}



	/***
	 * 
	 * Callback for clicks on items of the left menu
	 * 
	 */
	interface OnClickLeftMenuListner {
		void onClickLeftMenu(MenuType type, Object info);
	}



	/**
	 * The row is highlighted before dispatch. A tap on the footer at position 8 is past the eight
	 * entries, so setSelectedIndex clears the highlight and getItemType returns null, and nothing
	 * else happens.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		mAdapter.setSelectedIndex(position);
		MenuType type = mAdapter.getItemType(position);
		if (type != null) {
			if(type == MenuType.CONNECT_FB){
				Intent browserIntent=null;
				try {
					// getPackageInfo throws when the package is not installed, so the catch
					// switches from the app's page URI to the web page URL.
					getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
					browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("fb://page/123456789012345"));
				} catch (Exception e) {
					browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/ExamplePage?fref=ts"));
				}
				startActivity(browserIntent);
			}else{
				// For My Coupons the current location is reset with null before the host is
				// notified.
				if(type == MenuType.MY_COUPONS){
					//refresh current location if press my-coupon
					LocationSelectFragment.setCurrentLocation(getActivity(),null);
				}
				// Header rows and a missing listener stop the dispatch; the info passed is the
				// matching entry of the adapter's info list.
				if ((type != MenuType.SETTINGS_HEADER) && (mlistner != null)) {
					System.gc();
					mlistner.onClickLeftMenu(type, mAdapter.getItemInfo(position));
				}
			}
			
		}	
	}
	
	/**
	 * Removes the highlight without touching the listener; safe to call before the adapter exists.
	 */
	public void clearSelection(){
		if(mAdapter!=null){
			mAdapter.setSelectedIndex(-1);
		}
	}
	/**
	 * Unregisters before the superclass call, while getActivity() can still return the host.
	 */
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadLeftMenuReceiver);
		mReloadLeftMenuReceiver = null;
		super.onDestroy();
	}

	

	/**
	 * Holds four parallel lists (titles, types, icons, infos) indexed by row position, so they
	 * must keep the same length and order. The base adapter gets no items; the row count comes
	 * from getCount.
	 */
	private class LeftMenuListAdapter extends ArrayAdapter<String> {

		public ArrayList<String> objectTitles = new ArrayList<String>(Arrays
				.asList("Featured","Floor plan","Booth directory","Offers",
						"My Coupons","What's on", "Connect FB","Contact Us"));
		private ArrayList<Constants.MenuType> objectTypes = new ArrayList<Constants.MenuType>(
				Arrays.asList(MenuType.FEATURED,
								MenuType.STORE_FINDER,
								MenuType.STORE_DIRECTORY,
								MenuType.OFFERS,
								MenuType.MY_COUPONS,
								MenuType.WHATS_ON,
								MenuType.CONNECT_FB,
								MenuType.CONTACT_US));

		private ArrayList<Integer> objectDrawableRes = new ArrayList<Integer>(Arrays.asList(R.drawable.n_icon_sign_in,
																							R.drawable.n_icon_floor_plan,
																							R.drawable.n_icon_booth_directory,
																							R.drawable.n_icon_offers,
																							R.drawable.n_icon_sign_out,
																							R.drawable.n_icon_whats_on,
																							R.drawable.n_icon_connect_facebook,
																							R.drawable.n_icon_contact_us));
		
		private ArrayList<Object> objectInfos = new ArrayList<Object>(
				Arrays.asList(MenuType.FEATURED,MenuType.STORE_FINDER,MenuType.STORE_DIRECTORY,MenuType.OFFERS,MenuType.MY_COUPONS,MenuType.WHATS_ON,MenuType.CONNECT_FB,MenuType.CONTACT_US));

		private int objectsCount;
		private int uniqueTypesCount;
		private int selectedIndex = -1;

		public LeftMenuListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

			// Three view types match the values 0, 1 and 2 that getItemViewType can return.
			uniqueTypesCount = 3;
			// The count comes from the titles list, so all the other lists must be at least this
			// long for getView to work.
			objectsCount = objectTitles.size();
		}

		/**
		 * An out-of-range position, such as the footer or -1, clears the highlight. Positions
		 * whose type is a mall selector or a settings header leave the current selection
		 * unchanged.
		 */
		void setSelectedIndex(int position) {
			if ((objectTypes == null) || (position >= objectTypes.size())
					|| (position < 0)) {
				selectedIndex = -1;
				notifyDataSetChanged();
				return;
			}

			if ((objectTypes.get(position) != MenuType.SELECT_A_MALL)
					&& (objectTypes.get(position) != MenuType.SETTINGS_HEADER)) {
				
				selectedIndex = position;
				notifyDataSetChanged();
			}

		}

		/**
		 * Returns null for positions past the end, which is how footer taps are ignored.
		 */
		MenuType getItemType(int position) {
			if ((objectTypes == null) || (position >= objectTypes.size())) {
				return null;
			}
			return objectTypes.get(position);
		}

		Object getItemInfo(int position) {
			if ((objectInfos == null) || (position >= objectInfos.size())) {
				return null;
			}
			return objectInfos.get(position);
		}

		/**
		 * Reuses convertView when it is given. The icon goes on the left with 15dp padding only
		 * when its resource is not -1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView itemView;
			MenuType type = objectTypes.get(position);
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				itemView = (TextView) vi.inflate(R.layout.left_nav_text_resource_cell_view, parent, false);
				
			} else {
				itemView = (TextView) convertView;
			}
				
			itemView.setText(objectTitles.get(position));
			
			if (objectDrawableRes.get(position) != -1) {
				itemView.setCompoundDrawablesWithIntrinsicBounds(objectDrawableRes.get(position), 0, 0, 0);
				itemView.setCompoundDrawablePadding(Utils.convertDpToPixel(15,getActivity()));
			}
			
			itemView.setBackgroundColor(getResources().getColor(R.color.transparent));

			return itemView;
		}

		@Override
		public int getCount() {
			return objectsCount;
		}

		@Override
		public int getItemViewType(int position) {
			MenuType type = objectTypes.get(position);
			// Mall selector rows are type 0, settings headers type 1 and every other row type 2;
			// each entry in the current list is type 2.
			return  (type == MenuType.SELECT_A_MALL) ? 0 : (type == MenuType.SETTINGS_HEADER)? 1 : 2;
		}

		@Override
		public int getViewTypeCount() {
			return uniqueTypesCount;
		}

	}

	
	
}
