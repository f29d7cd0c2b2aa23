/*
 * Base map fragment that keeps a GoogleMap handle, fetches walking directions between two points
 * on a background task and draws them as a blue polyline, and forwards native menu callbacks to
 * the Sherlock menu types. onViewCreated caches the map and calls the subclass's initialize.
 * tryRouting clears any earlier polyline and starts at most one RoutingTask, whose onPostExecute
 * hands the fetched document to drawRoute. A local broadcast with the "LOCATION_CHANGE_RECEIVER"
 * action, listened for between onStart and onStop, and each onResume both call the
 * onChangeLocation hook.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Watson;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mimelor.SClientManager;
import com.mimelor.eys.R;
import com.mimelor.utils.GMapV2Direction;
import com.mimelor.utils.Utils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Base class for fragments that contain and manage a {@link GoogleMap}.
 */
public abstract class MimelorMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener,
		Watson.OnPrepareOptionsMenuListener, Watson.OnOptionsItemSelectedListener {

	/**
	 * Built from getClass(), so log entries carry the concrete subclass name.
	 */
	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
	 */
	private SherlockFragmentActivity mActivity;

	/**
	 * Image fetcher used to get most images.
	 */
	private ImageLoader mImageFetcher;

	/**
	 * Route currently drawn on the map; clearRoute removes it from the map and resets this field
	 * to null.
	 */
	Polyline mPolyline;
	protected GoogleMap mMapView;

	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}

	public SClientManager getClientDataManager() {
		return SClientManager.getInstance();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// getMap can return null while the map is not ready; drawRoute reads it again if this is
		// still null.
		mMapView = getMap();
		// Runs before super.onViewCreated, so subclass initialization already sees mMapView set.
		initialize();
		super.onViewCreated(view, savedInstanceState);
	}

	public ImageLoader getImageFetcher() {
		if (mImageFetcher == null) {
			// Created lazily on first call with the application context, so an activity must be
			// attached at that moment.
			mImageFetcher = new ImageLoader(getActivity().getApplicationContext());
		}
		return mImageFetcher;
	}

	/**
	 * Subclass hook called once the view exists and the map has been read.
	 */
	abstract void initialize();

	// Task For Routing
	private RoutingTask mRoutingTask;

	void tryRouting(LatLng dest, LatLng source) {
		clearRoute();
		// A task that is still running makes this request a no-op, although the old route has
		// already been cleared; a null endpoint also skips routing.
		if (mRoutingTask == null && dest != null && source != null) {
			// The source becomes the task's startPosition and dest its endPosition; the context
			// argument is not stored.
			mRoutingTask = new RoutingTask(getActivity(), source, dest);
			mRoutingTask.execute((Void) null);
		}
	}

	void clearRoute() {
		if (mPolyline != null) {
			mPolyline.remove();
			mPolyline = null;
		}
	}

	public class RoutingTask extends AsyncTask<Void, Void, Boolean> {

		Document mDoc;

		final LatLng startPosition;
		final LatLng endPosition;

		public RoutingTask(Context context, LatLng startPosition, LatLng endPosition) {
			super();
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean rs = false;
			// A task cancelled before it runs returns false without fetching anything.
			if (isCancelled()) {
				// skip the event and do not perform any more processing.
				rs = false;
			} else {
				try {
					GMapV2Direction md = new GMapV2Direction();
					// Any exception here is logged and leaves mDoc null, so the task reports
					// false.
					mDoc = md.getDocument(startPosition, endPosition, "walking");
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
				if (mDoc != null) {
					rs = true;
				}
			}
			return rs;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing the field lets the next tryRouting start a new task.
			mRoutingTask = null;
			if (!isCancelled()) {
				if (result && mDoc != null) {
					// Draw the route if the directions document was fetched.
					drawRoute(mDoc, startPosition, endPosition);
				}
			}
		}
	}

	/**
	 * Draw a routing on the map view given a google map direction document
	 */
	@SuppressWarnings("deprecation")
	void drawRoute(Document doc, final LatLng startPosition, final LatLng endPosition) {
		// Skips drawing when the view is gone or no map exists, for example when the task finishes
		// after the view was destroyed.
		if (doc != null && getView() != null && getMap() != null) {
			if (mMapView == null) {
				mMapView = getMap();
			}
			try {
				GMapV2Direction md = new GMapV2Direction();
				ArrayList<LatLng> directionPoint = md.getDirection(doc);
				PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.BLUE);

				for (int i = 0; i < directionPoint.size(); i++) {
					rectLine.add(directionPoint.get(i));

				}
				// Replaces the stored polyline; the previous one was already removed by tryRouting
				// through clearRoute.
				mPolyline = mMapView.addPolyline(rectLine);

				// Zoom in on the destination
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(endPosition, 16f);
				// Moves the camera at once, without animation, centered on endPosition at zoom
				// level 16.
				mMapView.moveCamera(cameraUpdate);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mRoutingTask != null) {
			// With AsyncTask, a cancelled task gets onCancelled instead of onPostExecute, so no
			// route is drawn after destruction.
			mRoutingTask.cancel(true);
			mRoutingTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		// Fails fast because getSherlockActivity and the menu inflater depend on the Sherlock
		// activity type.
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(getClass().getSimpleName()
					+ " must be attached to a " + "SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Wraps the native menu and uses the Sherlock inflater so subclasses only override the
		// Sherlock overload.
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
			com.actionbarsherlock.view.MenuInflater inflater) {
	}

	/**
	 * Final, so subclasses must override the Sherlock overload to prepare the menu.
	 */
	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Returning false lets other handlers process the item.
		return false;
	}

	/**
	 * Empty by default; subclasses override it to react to location changes.
	 */
	void onChangeLocation() {

	}

	/**
	 * Calls onChangeLocation on each matching broadcast and logs any exception so a failing hook
	 * does not escape from onReceive.
	 */
	BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				onChangeLocation();
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	};

	@Override
	public void onResume() {
		try {
			// Refreshes on every resume, since broadcasts sent while the receiver was unregistered
			// are not seen.
			onChangeLocation();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorChangeBroadcastReceiver,
				new IntentFilter("LOCATION_CHANGE_RECEIVER"));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Mirrors the registration in onStart so the receiver does not outlive the started state.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorChangeBroadcastReceiver);
	}

	/**
	 * Prefers a custom title view in the activity layout and falls back to the Sherlock action bar
	 * when that view is absent or the lookup throws.
	 */
	public void setTitle(String title) {
		int titleId = R.id.actionBarTitleTextView;
		try {
			TextView acTitleTextView = (TextView) getActivity().findViewById(titleId);
			if (acTitleTextView != null) {
				acTitleTextView.setText(title);
				return;
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		try {
			getSherlockActivity().getSupportActionBar().setTitle(title);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

}
