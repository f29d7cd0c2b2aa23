/*
 * Shows an indoor map of the current location in a WebView and gives the page's script a bridge
 * object named "JSInterface". Through it the script reads map settings, offer counts, the selected
 * outlet and route data, and opens the offers, merchant or directions screens. initializeView
 * first reads the fragment arguments into fields that the bridge reads later. loadLocation then
 * sets the title, builds the outlet search box and loads the map URL. loadContentInBackground
 * builds a map-id-to-outlet table, and the bridge methods that take a map id look outlets up in
 * it. The isBackFromBackground flag is set after the first load, so that later onChangeLocation
 * and initializeView calls do not reload the map.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mimelor.eys.Constants.Defaults;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.Type;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreFinderFragment extends MimelorFragment {
	/**
	 * Bundle key that openDirections uses to pass a map id, or -1 for none, to
	 * StoreLocatorFragment.
	 */
	public static final String OUTLET_TO_GO_ID_PARAMS = "StoreFinderFragment:OutletToGoId";

	private WebView mWebView;
	private JavaScriptInterface mJsInterface;
	/**
	 * Stays empty unless an INDOOR_MAP_ID argument is given; getSelectedOutlet only checks whether
	 * it is blank.
	 */
	private String mMapId = "";
	/**
	 * Filled by loadContentInBackground and keyed by non-zero map id; if two outlets share a map
	 * id, the one later in getAllOutlets wins. showOffers, showMerchantDetail and getOutletDetail
	 * all look up here.
	 */
	private HashMap<Long, SOutlet> mMapidOutlets;
	/**
	 * Set together with mOutletToGo only from a comma-separated outlet_go_to_id argument;
	 * routeData needs both.
	 */
	private SOutlet mOutletNow;
	private SOutlet mOutletToGo;
	private AutoCompleteTextView mSearchEditTextView;
	/**
	 * Set only when the OUTLET_ID argument resolves to an outlet whose location is also found.
	 */
	private SOutlet mSelectedOutlet;
	private SLocation mLocation;
	private Integer mOutletId;
	/**
	 * Map URL last loaded; WebClient.isMapOrigin compares each navigation against it.
	 */
	private String mBaseUrl;

	/**
	 * Starts false and becomes true after initializeView's first load. From then on,
	 * onChangeLocation and later initializeView calls skip reloading.
	 */
	private boolean isBackFromBackground = false;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public StoreFinderFragment() {
		super(R.layout.store_finder);
	}

	@Override
	protected void onChangeLocation() {
		LOG.info("onChangeLocation");

		SLocation location = LocationSelectFragment.getCurrentLocation(getActivity());
		// Once the first load has happened, location changes are ignored here; onActivityResult is
		// the path that reloads after a location pick.
		if (location != null && !isBackFromBackground) {
			loadLocation(location);
		}
	}

	private void loadLocation(SLocation location) {
		LOG.info("loadLocation");

		mLocation = location;
		// A null location only clears the title; the current map and search adapter are left as
		// they are.
		if (location != null) {
			setTitle(location.getName());
			initializeSearch(location);
			reLoadMap(location);
		} else {
			setTitle("");
		}
	}

	private void reLoadMap(SLocation location) {
		LOG.info("reloadMap");

		// The URL comes from a server default keyed by location id, e.g. location 7 reads
		// "INDOOR_MAP_URL_7".
		mBaseUrl = getClientDataManager().getServerDefault(getActivity(), "INDOOR_MAP_URL_" + location.getId());
		mWebView.loadUrl(mBaseUrl);
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void initializeView() {
		LOG.info("initializeView");

		mWebView = (WebView) getView().findViewById(R.id.storeFinderWebView);
		// The page calls back into JSInterface, so script must be enabled.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// enable the offline application cache
		String cachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
		LOG.debug("cachePath: " + cachePath);

		mWebView.getSettings().setAppCachePath(cachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setWebViewClient(new WebClient());

		// Without a network the WebView uses cached content even when it is stale, so a previously
		// visited map can still open.
		if (!Utils.isNetworkAvailable(getActivity())) {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		try {
			mLocation = LocationSelectFragment.getCurrentLocation(getActivity());
			mJsInterface = new JavaScriptInterface();
			// The page's scripts reach the bridge under the name "JSInterface"; it must be
			// registered before the page loads for the first load to see it.
			mWebView.addJavascriptInterface(mJsInterface, "JSInterface");
			// Returning true consumes the long press, so the WebView's default long-press handling
			// does not run.
			mWebView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			mWebView.setLongClickable(false);
			mWebView.setWebChromeClient(new MyWebChromClient());

			mWebView.setFocusableInTouchMode(true);
			mWebView.setFocusable(true);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		mSearchEditTextView = (AutoCompleteTextView) getView().findViewById(R.id.autoCompleteTextView1);
		SLocation location = null;
		// Set relevant parameters
		LOG.debug("getArgumetns(): " + getArguments());
		if (getArguments() != null) {
			if (getArguments().containsKey("OUTLET_ID")) {
				// The outlet and its location are kept only as a pair; an outlet without a known
				// location leaves mSelectedOutlet unset.
				mOutletId = getArguments().getInt("OUTLET_ID");
				SOutlet outlet = getClientDataManager().getOutletById(getActivity(), mOutletId);
				if (outlet != null) {
					location = getClientDataManager().getLocationById(getActivity(), outlet.getLocationId());
				}
				LOG.debug("location by outlet: " + location);
				if (location != null) {
					mSelectedOutlet = outlet;
					mLocation = location;
					LOG.debug("selected outlet mapId: " + mSelectedOutlet.getMapId());
				}
			}

			LOG.debug(
					"is arguments contains key INTENT_PARAM_INDOOR_MAP_ID: "
							+ getArguments().containsKey("INDOOR_MAP_ID"));
			if (getArguments().containsKey("INDOOR_MAP_ID")) {
				mMapId = getArguments().getString("INDOOR_MAP_ID");
				LOG.debug("get mapId from Arguments: " + mMapId);
			}

			if (getArguments().containsKey("outlet_go_to_id")) {
				String outletId = getArguments().getString("outlet_go_to_id");
				LOG.debug("get outletid: " + outletId);
				// The value is "nowId,toGoId", e.g. "12,34" gives mOutletNow 12 and mOutletToGo
				// 34; a value without a comma is ignored.
				if (outletId.contains(",")) {
					int outletNowId = Integer.valueOf(outletId.split(",")[0]);
					int outletToGoId = Integer.valueOf(outletId.split(",")[1]);
					mOutletNow = getClientDataManager().getOutletById(getActivity(), outletNowId);
					mOutletToGo = getClientDataManager().getOutletById(getActivity(), outletToGoId);
				}
			}
		}
		// Falls back to the current location when the arguments named no resolvable outlet.
		if (location == null) {
			location = LocationSelectFragment.getCurrentLocation(getActivity());
		}

		// The flag is set only after this first successful load, which is what makes later
		// lifecycle calls skip reloading.
		if (location != null && !isBackFromBackground) {
			loadLocation(location);
			isBackFromBackground = true;
		}
	}

	private void initializeSearch(SLocation location) {
		LOG.info("initializeSearch with location: " + location);

		mSearchEditTextView = (AutoCompleteTextView) getView().findViewById(R.id.autoCompleteTextView1);
		// Suggestions appear after a single typed character.
		mSearchEditTextView.setThreshold(1);
		mSearchEditTextView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchEditTextView.getWindowToken(), 0);

					// Positions index the adapter's filtered list, which is the list the dropdown
					// is showing.
					SOutlet o = (SOutlet) mSearchEditTextView.getAdapter().getItem(position);
					LOG.debug("onItemClick :  " + o.getName());
					mSearchEditTextView.setText(o.getName());
					// Map id 0 or null means the outlet is not on the map; otherwise a one-element
					// array such as "[42]" is sent for highlighting.
					if (mJsInterface != null && o.getMapId() != null && o.getMapId() != 0) {
						mJsInterface.highlightOutlets("[" + o.getMapId() + "]");
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		});
		if (location != null) {
			// Only the outlets of this location are offered in the search box.
			ArrayList<SOutlet> values = getClientDataManager().getOutletsBy(getActivity(), location.getId(), null);
			OutletAdapter adapter = new OutletAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line,
					values);
			mSearchEditTextView.setAdapter(adapter);
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@SuppressLint("UseSparseArrays")
	@Override
	protected void loadContentInBackground() {
		LOG.info("loadContentInBackground");

		try {
			ArrayList<SOutlet> outlets = getClientDataManager().getAllOutlets(getActivity());
			mMapidOutlets = new HashMap<Long, SOutlet>(outlets.size());
			for (SOutlet o : outlets) {
				Long mapid = o.getMapId();
				// Outlets without a map id, or with 0, cannot be tapped on the map, so they are
				// left out.
				if (mapid != null && mapid != 0) {
					mMapidOutlets.put(mapid, o);
				}
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	protected void loadView() {
		LOG.info("load View");

		if (mSearchEditTextView != null) {
			// The search field is shown after a 1000 ms delay; run checks the field again because
			// it may have been cleared by then.
			mSearchEditTextView.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mSearchEditTextView != null) {
						mSearchEditTextView.setVisibility(View.VISIBLE);
					}
				}
			}, 1000);
		}
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.info("onActivityResult with requestCode: " + requestCode);

		try {
			// Reloads only after a successful location pick and, unlike onChangeLocation, ignores
			// isBackFromBackground.
			if (requestCode == LocationSelectFragment.LOCATION_SELECT_REQUEST_CODE
					&& resultCode == Activity.RESULT_OK) {
				mLocation = LocationSelectFragment.getCurrentLocation(getActivity());
				if (mLocation != null) {
					loadLocation(mLocation);
				}
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	private final class JavaScriptInterface {
		public JavaScriptInterface() {
			LOG.info("JavaScriptInterface");
		}

		@android.webkit.JavascriptInterface
		public String getKey() {
			LOG.debug("getKey");

			String key;
			// "-1" tells the page there is no location; otherwise the per-location server default
			// is returned, which may be null.
			if (mLocation == null) {
				key = "-1";
			} else {
				key = getClientDataManager().getServerDefault(getActivity(),
						"INDOOR_MAP_KEY_" + mLocation.getId());
				if (key != null) {
					LOG.debug("key loaded");
				}
			}
			return key;
		}

		@android.webkit.JavascriptInterface
		public String getCommunityId() {
			LOG.debug("getCommunityId");

			String communityId;
			if (mLocation == null) {
				communityId = "-1";
			} else {
				communityId = getClientDataManager().getServerDefault(getActivity(),
						"INDOOR_MAP_COMMUNITY_ID_" + mLocation.getId());
				if (communityId != null) {
					LOG.debug("communityId = " + communityId);
				}
			}
			return communityId;
		}

		@android.webkit.JavascriptInterface
		public String getOutletIds() {
			LOG.debug("getOutletIds");

			String json;
			try {
				// Counts the campaigns that list each outlet, e.g. two campaigns both naming
				// outlet 5 give it offerscount 2. Any exception, including one from a missing
				// location, makes the result "[]".
				ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(getActivity(), Type.CAMPAIGN, null,
						null, null, mLocation.getId());
				HashMap<Integer, Integer> outletCounts = new HashMap<Integer, Integer>();
				for (SCampaign c : camps) {
					Integer[] outletIds = c.getOutletIds();
					if (outletIds != null) {
						for (Integer oid : outletIds) {
							// The first sighting of an outlet starts at 1; each later one adds 1.
							Integer count = 1;
							if (outletCounts.containsKey(oid)) {
								count = outletCounts.get(oid) + 1;
							}
							outletCounts.put(oid, count);
						}
					}
				}
				ArrayList<HashMap<String, Long>> result = new ArrayList<HashMap<String, Long>>();
				Set<java.util.Map.Entry<Integer, Integer>> entrySet = outletCounts.entrySet();
				for (java.util.Map.Entry<Integer, Integer> entry : entrySet) {
					Integer oid = entry.getKey();
					Integer count = entry.getValue();
					// Outlet ids with no stored outlet are left out of the JSON array.
					SOutlet outlet = getClientDataManager().getOutletById(getActivity(), oid);
					if (outlet != null) {
						HashMap<String, Long> object = new HashMap<String, Long>(2);
						object.put("mapid", outlet.getMapId());
						object.put("offerscount", count.longValue());
						result.add(object);
					}
				}
				Gson gson = new Gson();
				json = gson.toJson(result);
				LOG.debug(json);
			} catch (Exception e) {
				Utils.printException(e, LOG);
				json = "[]";
			}
			return json;
		}

		@android.webkit.JavascriptInterface
		public void showOffers(String mapIdStr) {
			LOG.info("showOffers with mapId: " + mapIdStr);

			// Only numeric strings are parsed; unknown map ids do nothing. An outlet with
			// campaigns opens its offer list, and one without gets a "no offers" alert.
			if (mapIdStr != null) {
				Long mapId = null;
				if (Utils.isNumeric(mapIdStr)) {
					mapId = Long.parseLong(mapIdStr);
				}
				if (mapId != null) {
					SOutlet outlet = (SOutlet) mMapidOutlets.get(mapId);
					if (outlet != null) {
						ArrayList<SCampaign> camps = getClientDataManager().getCampaignsBy(getActivity(),
								Type.CAMPAIGN, outlet.getId(), null, null, null);
						if (camps != null && camps.size() > 0) {
							Bundle b = new Bundle(1);
							b.putInt("OUTLET_ID", outlet.getId());
							MimelorFragmentActivity.fireFragmentIntent(getActivity(), OffersListingFragment.class, b);
						} else {
							Utils.showAlertDialog(true, getActivity(),
									Defaults.APP_NAME.getValue(getActivity()),
									Defaults.MSG_NO_OFFERS_OUTLET.getValue(getActivity()), null);
						}
					}
				}
			}
		}

		@android.webkit.JavascriptInterface
		public void showMerchantDetail(String mapIdStr) {
			LOG.info("showMerchantDetail with mapId: " + mapIdStr);

			if (mapIdStr != null) {
				Long mapId = null;
				if (Utils.isNumeric(mapIdStr)) {
					mapId = Long.parseLong(mapIdStr);
				}

				if (mapId != null) {
					SOutlet outlet = (SOutlet) mMapidOutlets.get(mapId);
					// Merchant ids of null, 0 or below open nothing.
					if (outlet != null && outlet.getMerchantId() != null && outlet.getMerchantId() > 0) {
						Bundle b = new Bundle(1);
						b.putInt("MERCHANT_ID", outlet.getMerchantId());
						MimelorFragmentActivity.fireFragmentIntent(getActivity(), MerchantFragment.class, b);
					}
				}
			}
		}

		@android.webkit.JavascriptInterface
		public void openDirections() {
			// -1 tells StoreLocatorFragment that no destination map id was given.
			Bundle bundle = new Bundle();
			bundle.putLong(OUTLET_TO_GO_ID_PARAMS, -1);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreLocatorFragment.class,bundle);
			LOG.info("open directions without mapID");
		}
		
		@android.webkit.JavascriptInterface
		public void openDirections(long mapId) {
			Bundle bundle = new Bundle();
			bundle.putLong(OUTLET_TO_GO_ID_PARAMS, mapId);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreLocatorFragment.class,bundle);
			LOG.info("open directions with mapID: " + mapId);
		}

		@android.webkit.JavascriptInterface
		public String getOutletDetail(String mapIdStr) {
			LOG.info("getOutletDetail with mapId: " + mapIdStr);

			String s;
			// Null input, an unknown map id and an unparsable string all return an empty string
			// rather than JSON.
			if (mapIdStr == null) {
				s = "";
			} else {
				try {
					Long mapId = Long.parseLong(mapIdStr);
					SOutlet outlet = (SOutlet) mMapidOutlets.get(mapId);
					if (outlet != null) {
						// The result is a one-element array, e.g.
						// [{"unitnumber":"…","offerscount":"3"}]; unitnumber is added only when
						// the address has one.
						Integer count = getClientDataManager()
								.getCampaignsBy(getActivity(), Type.CAMPAIGN, outlet.getId(), null,null, null).size();
						HashMap<String, String> object = new HashMap<String, String>(2);
						if (outlet.getAddress() != null && outlet.getAddress().getUnitNo() != null)
							object.put("unitnumber", outlet.getAddress().getUnitNo());
						if (count != null)
							object.put("offerscount", count.toString());
						ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>(1);
						result.add(object);
						Gson gson = new Gson();
						s = gson.toJson(result);
						LOG.debug(s);
					} else {
						s = "";
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
					s = "";
				}
			}
			return s;
		}

		@android.webkit.JavascriptInterface
		public String getSelectedOutlet() {
			LOG.debug("getSelectedOutlet with: " + String.valueOf(mSelectedOutlet));
			String json;
			if (mSelectedOutlet != null) {
				LOG.debug("selected outlet mapID: " + mSelectedOutlet.getMapId());
			}
			// Returns "[mapId]" for a selected outlet on the map. Otherwise it returns "[-99]"
			// when an INDOOR_MAP_ID argument was given and "[-1]" when none was.
			if (mSelectedOutlet != null && mSelectedOutlet.getMapId() != null && mSelectedOutlet.getMapId() != 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				sb.append(mSelectedOutlet.getMapId().toString());
				sb.append("]");
				json = sb.toString();
				LOG.debug("json return = " + json);
			} else {
				if (mMapId != null && mMapId.trim().length() > 0) {
					json = "[-99]";
				} else {
					json = "[-1]";
				}
				LOG.debug("json return: " + json);
			}
			return json;
		}

		@android.webkit.JavascriptInterface
		public String routeData() {
			String s;
			// Both outlets are needed; the map ids go in as quoted strings and the names are
			// inserted as they are.
			if (mOutletNow != null && mOutletToGo != null) {

				long outletToGoMapId = mOutletToGo.getMapId();
				long outletNowMapId = mOutletNow.getMapId();
				s = "{\"source\":\"" + outletNowMapId + "\",\"destination\":\"" + outletToGoMapId
						+ "\", \"sourceName\" :\"" + mOutletNow.getName() + "\", \"destinationName\":\""
						+ mOutletToGo.getName() + "\"}";
				LOG.debug("route data: " + s);
			} else {
				s = "{\"-1\"}";
			}
			return s;
		}

		/**
		 * Calls the page's highlightOutlets function through a javascript: URL, passing the array
		 * text as a single-quoted string.
		 */
		protected void highlightOutlets(String jsonArrayMapIds) {
			LOG.info("highlightOutlets");
			if (jsonArrayMapIds != null) {
				try {
					String highlightCommand = "javascript:highlightOutlets('" + jsonArrayMapIds + "')";
					LOG.debug("highlightOutlets: mapids = " + jsonArrayMapIds + ", hightlightCommand: "
							+ highlightCommand);
					mWebView.loadUrl(highlightCommand);
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}

		/**
		 * Sends a source and destination map id pair to the page's route function; any exception
		 * is logged instead of thrown.
		 */
		protected void route(SOutlet outletNow, SOutlet outletToGo) {
			LOG.info("route");

			try {
				long outletToGoMapId = outletToGo.getMapId();
				long outletNowMapId = outletNow.getMapId();
				LOG.debug("outlet to go map Id: " + outletToGoMapId + ", now map Id: " + outletNowMapId);

				String routeCommand = "javascript:route({\"source\":\"" + outletNowMapId + "\",\"destination\":\""
						+ outletToGoMapId + "\"})";
				LOG.debug("route command: " + routeCommand);
				mWebView.loadUrl(routeCommand);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	}

	/**
	 * Keeps the full list in contents and the current matches in filterContents. getCount and
	 * getItem read only filterContents, while the base adapter is built without objects.
	 */
	class OutletAdapter extends ArrayAdapter<SOutlet> implements Filterable {

		ArrayList<SOutlet> contents;
		ArrayList<SOutlet> filterContents;

		public OutletAdapter(Context context, int resource, List<SOutlet> objects) {
			super(context, resource);

			LOG.info("init OutletAdapter with list size: " + objects.size());
			contents = new ArrayList<SOutlet>(objects);
			filterContents = new ArrayList<SOutlet>(objects);
		}

		@Override
		public int getCount() {
			return filterContents == null ? 0 : filterContents.size();
		}

		@Override
		public SOutlet getItem(int position) {
			return filterContents == null ? null : filterContents.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LOG.info("getView with position: " + position);

			// The base view comes from the one-line dropdown resource, and its text is then
			// replaced with the outlet name.
			View view = super.getView(position, convertView, parent);
			try {
				SOutlet o = getItem(position);
				if (o != null) {
					((TextView) view).setText(o.getName());
				}
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
			return view;
		}

		@Override
		public Filter getFilter() {
			LOG.info("getFilter");

			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					LOG.info("publishResults with constraint: " + constraint);

					// With zero matches the data set is invalidated, and filterContents keeps its
					// previous matches.
					if (results.count == 0) {
						notifyDataSetInvalidated();
					} else {
						filterContents = (ArrayList<SOutlet>) results.values;
						notifyDataSetChanged();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					LOG.info("performFiltering with constraint: " + constraint);

					FilterResults results = new FilterResults();
					ArrayList<SOutlet> nObjectList = new ArrayList<SOutlet>();
					// Case-insensitive substring match in the default locale, e.g. "cof" matches
					// "Coffee Bar"; a null or empty constraint returns every outlet.
					if (constraint != null && constraint.length() != 0) {
						for (SOutlet p : contents) {
							if (p.getName().toUpperCase(Locale.getDefault())
									.contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
								nObjectList.add(p);
							}
						}
					} else {
						nObjectList.addAll(contents);
					}
					results.values = nObjectList;
					results.count = nObjectList.size();

					return results;
				}
			};
		}

	}

	public class MyWebChromClient extends WebChromeClient {

		static final String TAG = "MyWebChromClient";
	}

	/**
	 * Shows the activity's progress spinner while a page loads and keeps navigation inside the
	 * WebView only for the map's own origin.
	 */
	public class WebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (getSherlockActivity() != null) {
				getSherlockActivity().setProgressBarIndeterminateVisibility(
						true);
			}
			LOG.debug("onPageStarted = " + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LOG.debug("shouldOverrideUrlLoading = " + url);
			// Returning true stops the WebView from loading the URL itself; this happens for null,
			// for the one fixed address, and for any URL outside the map origin.
			return url == null || url.equalsIgnoreCase("http://www.micello.com/") || !isMapOrigin(url);
		}

		/**
		 * Scheme, host and port must all match. getPort returns -1 when no port is written, so a
		 * base without a port does not match a target with an explicit :443.
		 */
		private boolean isMapOrigin(String url) {
			if (mBaseUrl == null) {
				return false;
			}
			Uri base = Uri.parse(mBaseUrl);
			Uri target = Uri.parse(url);
			if (base.getScheme() == null || !base.getScheme().equalsIgnoreCase(target.getScheme())) {
				return false;
			}
			// A base without a host, such as a file URI, matches only targets that also have no
			// host.
			if (base.getHost() == null) {
				return target.getHost() == null;
			}
			return base.getHost().equalsIgnoreCase(target.getHost()) && base.getPort() == target.getPort();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LOG.debug("onPageFinished with url: " + url);
			if (getSherlockActivity() != null) {
				getSherlockActivity().setProgressBarIndeterminateVisibility(
						false);
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Errors are only logged; the WebView's default error handling still runs.
			LOG.debug("onReceivedError with code: " + errorCode);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
