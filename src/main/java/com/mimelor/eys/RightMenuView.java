/*
 * Hosts the right menu as a two-page pager with swiping turned off: page 0 is the menu list and
 * page 1 the location picker, switched only in code. A select-location broadcast moves to page 1
 * and may store a pending menu type. A location-selected broadcast either cancels back to page 0
 * or looks up the chosen location, re-sends the pending menu click, refreshes the menu, returns to
 * page 0 and announces a location change. Both receivers are registered in onResume and removed in
 * onPause, so broadcasts sent while paused are not received. The pager adapter hands out, and
 * takes back, the two page fragments held in fields.
 */
package com.mimelor.eys;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mimelor.SClientManager;
import com.mimelor.eys.Constants.MenuType;
import com.mimelor.eys.fragments.LocationSelectFragment;
import com.mimelor.model.SLocation;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewPagerCustom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RightMenuView extends Fragment {

	private Logger				LOG					= LoggerFactory.getLogger(this.getClass());

	private ViewPagerCustom		mViewPager;
	private RightMenuPageAdapter	mPageAdapter;

	/**
	 * Both branches refresh the picker, pass it the menu's selected type and slide to page 1; they
	 * differ only in storing a pending type, so a request without one leaves any earlier pending
	 * type in place.
	 */
	private BroadcastReceiver	mOnSelectLocation	= new BroadcastReceiver() {
														@Override
														public void onReceive(
																Context context,
																Intent intent)
														{
															try
															{
																LOG.info("On Select Location receive");
																// Null when init failed or has not run; the
																// broadcast is then ignored.
																if (mViewPager != null)
																{
																	MenuType pendingMenuType = MenuType.detachFrom(intent, "pendingMenuType");
																	if (pendingMenuType == null)
																	{
																		mLocationSelectFragment.refresh();
																		mLocationSelectFragment.menuType = mRightMenuFragment.getSelectedItemType();
																		mViewPager.setCurrentItem(1, true);
																	} else
																	{
																		pendingRequestType = pendingMenuType;
																		mLocationSelectFragment.refresh();
																		mLocationSelectFragment.menuType = mRightMenuFragment.getSelectedItemType();
																		mViewPager.setCurrentItem(1, true);
																	}
																}
															} catch (Exception ex)
															{
																Utils.printException(ex, LOG);
															}
														}
													};

	private BroadcastReceiver	mOnLocationSelected	= new BroadcastReceiver() {
														@Override
														public void onReceive(
																Context context,
																Intent intent)
														{
															LOG.info("On Location Selected receive");

															try
															{
																// A missing flag counts as cancelled, because the
																// default is true.
																boolean isCancled = intent.getBooleanExtra("isCanceled", true);
																if (isCancled)
																{
																	// Cancelling drops the pending type so a later
																	// selection does not replay it.
																	pendingRequestType = null;
																	if (mViewPager != null)
																	{
																		mViewPager.setCurrentItem(0, true);
																	}
																} else
																{
																	// A missing id reads as 0.
																	Integer locationId = intent.getIntExtra("locationId", 0);
																	SLocation location = SClientManager.getInstance().getLocationById(context, locationId);

																	if (mViewPager != null){
																		if(pendingRequestType != null){
																			MenuType type = pendingRequestType;
																			// type is non-null here because of the outer check;
																			// NONE falls back to the menu's current selection
																			// for the location check below.
																			if (type == null || type == MenuType.NONE)
																			{
																				if (mRightMenuFragment != null)
																				{
																					type = mRightMenuFragment.getSelectedItemType();
																				}
																			}
																			// CONNECT_WITH_US, STORE_FINDER and CONCIERGE need a
																			// found location. With none, an alert shows and the
																			// method returns early: the pending type is kept,
																			// the pager stays on page 1 and no location-change
																			// broadcast is sent.
																			if ((type == MenuType.CONNECT_WITH_US || type == MenuType.STORE_FINDER || type == MenuType.CONCIERGE)
																					&& location == null)
																			{
																				Utils.showAlertDialog(getActivity(), Constants.Defaults.SELECT_LOCATION_MSG.getValue(getActivity()), null);
																				return;
																			}
																			else
																			{
																				// The broadcast carries the stored pending type, not
																				// the fallback chosen above; the pending type is
																				// cleared once it is sent.
																				RightMenuFragment.BroadcastOnClickRightMenuListner(getActivity(), pendingRequestType, null);
																				pendingRequestType = null;
																			}
																		}
																		else
																		{
																			// With nothing pending, a click broadcast without a
																			// type is still sent.
																			RightMenuFragment.BroadcastOnClickRightMenuListner(getActivity(), null, null);
																		}


																		if (mRightMenuFragment != null)
																		{
																			// Refresh so the menu redraws after the location
																			// change.
																			mRightMenuFragment.refresh();
																		}

																		mViewPager.setCurrentItem(0, true);
																	}

																	// Sent whenever a location is confirmed, even when
																	// the pager is null.
																	Intent newintent = new Intent("LOCATION_CHANGE_RECEIVER");
																	LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(newintent);
																}
															} catch (Exception ex)
															{
																Utils.printException(ex, LOG);
															}
														}
													};

	/**
	 * Created up front. The page adapter hands out these same instances instead of new ones, and
	 * takes back the restored ones when the pager restores its pages.
	 */
	private RightMenuFragment	mRightMenuFragment	= new RightMenuFragment();
	private LocationSelectFragment	mLocationSelectFragment	= new LocationSelectFragment();

	/**
	 * Set only by a select-location broadcast that carried a type; cleared on cancel or after its
	 * click is re-sent.
	 */
	private Constants.MenuType	pendingRequestType	= null;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.right_menu, null);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		try
		{
			// Failures in init are logged, not rethrown, so mViewPager may stay null; the
			// receivers check for that.
			init();
		} catch (Exception ex)
		{
			Utils.printException(ex, LOG);
		}

		super.onActivityCreated(savedInstanceState);
	};

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	};

	private void init() throws Exception
	{
		LOG.info("init");

		try
		{
			mViewPager = (ViewPagerCustom) getView().findViewById(R.id.right_menu_pager);
			// Swiping is disabled; pages change only through setCurrentItem in the receivers.
			mViewPager.setPagingEnabled(false);
			// The child fragment manager ties the two pages to this fragment's lifecycle.
			mPageAdapter = new RightMenuPageAdapter(getChildFragmentManager());
			mViewPager.setAdapter(mPageAdapter);

		} catch (Exception e)
		{
			throw new Exception(e);
		}
	}

	public void clearSelection()
	{
		if (mRightMenuFragment != null){
			// Delegates to the menu page, which resets its selection to -1.
			mRightMenuFragment.clearSelection();
		}
	}

	@Override
	public void onResume()
	{
		LOG.info("onResume");
		IntentFilter intentFilter = new IntentFilter(RightMenuFragment.BroadcastOnSelectLocationAaction);
		// Registered here and removed in onPause, so these receivers act only while this fragment
		// is resumed.
		LocalBroadcastManager.getInstance(RightMenuView.this.getActivity()).registerReceiver(mOnSelectLocation, intentFilter);
		IntentFilter intentFilter1 = new IntentFilter("OnLocationSelectedListner");
		LocalBroadcastManager.getInstance(RightMenuView.this.getActivity()).registerReceiver(mOnLocationSelected, intentFilter1);
		super.onResume();
	};

	@Override
	public void onPause()
	{
		LOG.info("onPause");
		LocalBroadcastManager.getInstance(RightMenuView.this.getActivity()).unregisterReceiver(mOnSelectLocation);
		LocalBroadcastManager.getInstance(RightMenuView.this.getActivity()).unregisterReceiver(mOnLocationSelected);
		super.onPause();
	};

	private class RightMenuPageAdapter extends FragmentStatePagerAdapter
	{
		public RightMenuPageAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment currentFragment = null;
			// Reuses the field instances and creates one only when a field is null; a position
			// other than 0 or 1 returns null, but the fixed count of 2 keeps such positions from
			// being requested.
			if (position == 0)
			{
				if (mRightMenuFragment == null){
					mRightMenuFragment = new RightMenuFragment();
				}
				currentFragment = mRightMenuFragment;
			}
			else if (position == 1)
			{
				if (mLocationSelectFragment == null){
					mLocationSelectFragment = new LocationSelectFragment();
				}
				currentFragment = mLocationSelectFragment;
			}
			return currentFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Storing the result keeps the fields on the page instances actually attached, which
			// the receivers call into.
			Object item = super.instantiateItem(container, position);
			if (position == 0 && item instanceof RightMenuFragment)
			{
				mRightMenuFragment = (RightMenuFragment) item;
			}
			else if (position == 1 && item instanceof LocationSelectFragment)
			{
				mLocationSelectFragment = (LocationSelectFragment) item;
			}
			return item;
		}

		@Override
		public int getCount()
		{
			return 2;
		}
	}
}
