package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** Stores and malls: directory, floor plan and locator, maps and directions, merchant and mall details. */
public class StoresTest extends AppTest {

	/** The rows a list shows (without its header), each as its texts joined by '|'. */
	private static List<String> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; a != null && i < a.getCount(); i++)
			r.add(text(a.getView(i, null, list)).trim().replace('\n', '|'));
		return r;
	}

	private static String titles(List<String> rows) {
		StringBuilder sb = new StringBuilder();
		for (String r : rows)
			sb.append(r.substring(0, r.indexOf('|'))).append(';');
		return sb.toString();
	}

	/** Builds the screen an activity started last (a MimelorFragmentActivity) and lets it load. */
	/** The select screen a filter button opened for a result: taps a row and hands the result back. */
	private static void pick(Activity from, int row) throws Exception {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		MimelorFragmentActivity select = Robolectric.buildActivity(MimelorFragmentActivity.class, next.intent).setup().get();
		ListView l = (ListView) select.findViewById(R.id.locationsListView);
		l.performItemClick(null, row, row);
		assertTrue(select.isFinishing());
		shadowOf(from).receiveResult(next.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	private static void leftMenu(MimelorHomeActivity home, int row) {
		((ListView) home.findViewById(R.id.leftMenuListView)).performItemClick(null, row, row);
	}

	/** Calls what the floor-plan page calls on window.JSInterface. */
	private static Object js(WebView web, String name, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(name);
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static String extras(Intent i) {
		return i.getStringExtra("fclass").replaceAll(".*\\.", "") + new TreeSet<String>(i.getExtras().keySet());
	}

	@Test
	public void directoryListsFiltersAndOpensTheFloorPlan() throws Exception {
		MimelorHomeActivity home = startApp();
		leftMenu(home, 2);
		final ListView list = (ListView) home.findViewById(R.id.directoryListingListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// Every outlet by name, with the nearest mall's outlet on top.
		List<String> all = rows(list);
		assertEquals("Stride Sneakers;Bean Street Coffee;Bean Street Coffee;Glow Beauty;Lantern Bistro;Starlight Cinemas;"
				+ "Stride Sneakers;Stride Sneakers;", titles(all));
		assertEquals("Stride Sneakers||Booth number: L2-05|Add: Harbour Point Mall, Vietnam |028 5550 0112|0.02km", all.get(0));
		assertTrue(all.get(2), all.get(2).contains("G-01|Add: Riverside Plaza, Vietnam |028 5550 0211|5.66km"));

		// Search by name, then by street.
		EditText search = (EditText) home.findViewById(R.id.edStoreDirectorySearch);
		search.setText("bean");
		assertEquals("Bean Street Coffee;Bean Street Coffee;", titles(rows(list)));
		assertEquals("B", ((MimelorViewFactory.DirectoryListingRow) list.getAdapter().getView(list.getHeaderViewsCount(), null, list))
				.mHeaderTextView.getText().toString());
		search.setText("riverside");
		assertEquals("Bean Street Coffee;Lantern Bistro;Stride Sneakers;", titles(rows(list)));
		search.setText("");

		// Retailer, then zone filter.
		home.findViewById(R.id.btnDirectoryMerchantFilter).performClick();
		pick(home, 5);
		assertEquals("Stride Sneakers;Stride Sneakers;", titles(rows(list)));
		home.findViewById(R.id.btnDirectoryZoneFilter).performClick();
		pick(home, 2);
		assertEquals("Level 2", text(home.findViewById(R.id.btnDirectoryZoneFilter)).trim());
		assertEquals("Stride Sneakers;", titles(rows(list)));

		// A row opens the floor plan on that outlet; the map button the map.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals("StoreFinderFragment[OUTLET_ID, fclass]", extras(i));
		assertEquals(2, i.getIntExtra("OUTLET_ID", 0));
		home.findViewById(R.id.storeLocatorBtn).performClick();
		assertEquals("ViewOnMapFragment[fclass]", extras(shadowOf(home).getNextStartedActivity()));

		// An offer's "see all outlets" (shown from four outlets up) lists the campaign's outlets only.
		i = new Intent(home, MimelorFragmentActivity.class);
		i.putExtra("CAMPAIGN_ID", 101);
		i.putExtra("fclass", "com.mimelor.eys.fragments.StoreDirectoryFragment");
		MimelorFragmentActivity offer = open(i);
		final ListView outlets = (ListView) offer.findViewById(R.id.directoryListingListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return outlets.getAdapter() != null;
			}
		});
		List<String> r = rows(outlets);
		assertEquals("Bean Street Coffee;Bean Street Coffee;Bean Street Coffee;", titles(r));
		assertTrue(r.get(0).contains("L1-01"));
		assertTrue(r.get(2).contains("G-01"));
	}

	/** A merchant's screen: description and outlets, nearest first; follow and share once signed in. */
	private static void merchantDetails(MimelorFragmentActivity merchant) throws Exception {
		waitForText(merchant, "(5.66km)");
		assertEquals("Share\nFacebook\nFollow\nStride Sneakers\nRunning and street shoes.\n"
				+ "Stride Sneakers (0.02km)\n10:00 - 22:00\nBooth number: L2-05\nAdd: Harbour Point Mall, Vietnam \n028 5550 0112\n"
				+ "Stride Sneakers (5.66km)\n09:00 - 21:00\nBooth number: G-03\nAdd: Riverside Plaza, Vietnam \n028 5550 0213\nBack\nStride Sneakers\n\n",
				text(merchant.getWindow().getDecorView()));
		merchant.findViewById(R.id.followButton).performClick();
		assertEquals("SigninFragment[fclass]", extras(shadowOf(merchant).getNextStartedActivity()));
		signUp(merchant, "stores" + System.nanoTime() + "@mail.example", "secret1");
		merchant.findViewById(R.id.followButton).performClick();
		Intent i = shadowOf(merchant).getNextStartedActivity();
		assertEquals("FollowFragment[FOLLOW_ID, FOLLOW_TYPE, fclass]", extras(i));
		assertEquals("FOLLOW_MERCHANT", i.getStringExtra("FOLLOW_TYPE"));
		assertEquals(2, i.getIntExtra("FOLLOW_ID", 0));
		merchant.findViewById(R.id.shareButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		i = shadowOf(merchant).getNextStartedActivity();
		assertEquals("Stride Sneakers: http://localhost:8765/pages/share.html?merchant=2", i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void floorPlanAnswersThePageAndRoutesBetweenOutlets() throws Exception {
		MimelorHomeActivity home = startApp();
		leftMenu(home, 1);
		settle(1200);
		WebView web = (WebView) home.findViewById(R.id.storeFinderWebView);
		assertEquals("http://localhost:8765/pages/indoor-map-1.html", shadowOf(web).getLastLoadedUrl());

		// The page's questions, answered from the local data: live offers per map id, an outlet's
		// unit and offers, the outlet the screen opened on (the first outlet), no route.
		assertEquals("[{\"mapid\":101,\"offerscount\":1},{\"mapid\":205,\"offerscount\":1},{\"mapid\":1,\"offerscount\":1},"
				+ "{\"mapid\":3,\"offerscount\":1}]", js(web, "getOutletIds"));
		assertEquals("[{\"unitnumber\":\"L1-01\",\"offerscount\":\"1\"}]", js(web, "getOutletDetail", "101"));
		assertEquals("", js(web, "getOutletDetail", "999"));
		assertEquals("[101]", js(web, "getSelectedOutlet"));
		assertEquals("{\"-1\"}", js(web, "routeData"));

		// Its links: offers of an outlet (or a notice when it has none), merchant details.
		js(web, "showOffers", "101");
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals("OffersListingFragment[OUTLET_ID, fclass]", extras(i));
		assertEquals(1, i.getIntExtra("OUTLET_ID", 0));
		js(web, "showOffers", "110");
		assertEquals("This store has no offers right now.", alert());
		js(web, "showMerchantDetail", "205");
		i = shadowOf(home).getNextStartedActivity();
		assertEquals("MerchantFragment[MERCHANT_ID, fclass]", extras(i));
		merchantDetails(open(i));

		// The search box highlights the chosen outlet on the map.
		AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.autoCompleteTextView1);
		box.setText("glow");
		settle(100);
		assertEquals(1, box.getAdapter().getCount());
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("javascript:highlightOutlets('[110]')", shadowOf(web).getLastLoadedUrl());

		// Directions: the locator opens with the page's outlet as destination, then the floor plan with the route.
		js(web, "openDirections", 205L);
		MimelorFragmentActivity locator = open(shadowOf(home).getNextStartedActivity());
		Spinner to = (Spinner) locator.findViewById(R.id.spnLocatorToGo);
		assertEquals("Stride Sneakers", to.getSelectedItem());
		locator.findViewById(R.id.btnLocatorGetDirections).performClick();
		assertNotNull(alert()); // both stores are needed
		((Spinner) locator.findViewById(R.id.spnLocatorNow)).setSelection(1);
		settle(50);
		locator.findViewById(R.id.btnLocatorGetDirections).performClick();
		i = shadowOf(locator).getNextStartedActivity();
		assertEquals("1,2", i.getStringExtra("outlet_go_to_id"));
		web = (WebView) open(i).findViewById(R.id.storeFinderWebView);
		assertEquals("http://localhost:8765/pages/indoor-map-1.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("{\"source\":\"101\",\"destination\":\"205\", \"sourceName\" :\"Bean Street Coffee\", "
				+ "\"destinationName\":\"Stride Sneakers\"}", js(web, "routeData"));
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void mapShowsTheOutletsAndDrawsTheWalkingRoute() throws Exception {
		MimelorHomeActivity home = startApp();
		leftMenu(home, 2);
		settle(800);
		home.findViewById(R.id.storeLocatorBtn).performClick();
		MimelorFragmentActivity mapScreen = open(shadowOf(home).getNextStartedActivity());
		Fragment f = mapScreen.getSupportFragmentManager().getFragments().get(0);
		final GoogleMap map = ((com.google.android.gms.maps.SupportMapFragment) f).getMap();

		// A marker per outlet at its mall, and one for the user; the nearest outlet's window is open.
		StringBuilder sb = new StringBuilder();
		for (Marker m : map.getMarkers())
			sb.append(m.getTitle()).append('@').append(m.getPosition().latitude).append(';');
		assertEquals("Bean Street Coffee@10.7769;Stride Sneakers@10.7769;Starlight Cinemas@10.7769;Glow Beauty@10.7769;"
				+ "Bean Street Coffee@10.729;Lantern Bistro@10.729;Stride Sneakers@10.729;Your are here@10.777;", sb.toString());
		assertEquals("Bean Street Coffee(0.02km)\nL1-01 Harbour Point Mall, Vietnam \n08:00 - 22:00\n028 5550 0111\nDirections\n",
				text(f.getView()));

		// Tapping Lantern Bistro's window asks where from: an address the geocoder cannot place is refused,
		// a known one gives a route from there to the mall, as the directions service answers it.
		map.clickInfoWindow(map.getMarkers().get(5));
		ShadowActivity.IntentForResult next = shadowOf(mapScreen).getNextStartedActivityForResult();
		final MimelorFragmentActivity from = open(next.intent);
		assertEquals("Riverside Plaza", text(from.findViewById(R.id.destinationEditText)).trim());
		EditText start = (EditText) from.findViewById(R.id.startPointEditText);
		start.setText("Nowhere");
		from.findViewById(R.id.btnDialogOption1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert() != null;
			}
		});
		assertEquals("Please enter a valid address.", alert());
		assertFalse(from.isFinishing());
		start.setText("Harbour Point");
		from.findViewById(R.id.btnDialogOption1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return from.isFinishing();
			}
		});
		shadowOf(mapScreen).receiveResult(next.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !map.getPolylines().isEmpty();
			}
		});
		assertRoute(map, 10.7769, 106.7009, 10.729, 106.719);

		// From the current position, for Glow Beauty: the new route replaces the old one.
		map.clickInfoWindow(map.getMarkers().get(3));
		next = shadowOf(mapScreen).getNextStartedActivityForResult();
		MimelorFragmentActivity here = open(next.intent);
		here.findViewById(R.id.btnDialogOption1).performClick();
		assertTrue(here.isFinishing());
		shadowOf(mapScreen).receiveResult(next.intent, shadowOf(here).getResultCode(), shadowOf(here).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().get(0).latitude == LATITUDE;
			}
		});
		assertRoute(map, LATITUDE, LONGITUDE, 10.7769, 106.7009);
	}

	/** The one route drawn: three straight steps between the two points; the camera on its end. */
	private static void assertRoute(GoogleMap map, double lat0, double lng0, double lat1, double lng1) {
		assertEquals(1, map.getPolylines().size());
		List<LatLng> route = map.getPolylines().get(0).getPoints();
		assertEquals(6, route.size());
		assertEquals(lat0, route.get(0).latitude, 1e-5);
		assertEquals(lng0, route.get(0).longitude, 1e-5);
		assertEquals(lat1, route.get(5).latitude, 1e-5);
		assertEquals(lng1, route.get(5).longitude, 1e-5);
		assertEquals(lat1, map.getCamera().target.latitude, 1e-9);
	}

	/** The device's geocoder (Robolectric's waits for a service that is not there): knows one place. */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> r = new ArrayList<Address>();
			if (name.equals("Harbour Point")) {
				Address a = new Address(Locale.getDefault());
				a.setLatitude(10.7769);
				a.setLongitude(106.7009);
				r.add(a);
			}
			return r;
		}
	}

	@Test
	public void mallLinkShowsTheMallDetails() throws Exception {
		// The mall link leads from the splash to the mall's details.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("eys://com.mimelor.eys/LocationID=1"));
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		MimelorHomeActivity home = Robolectric.buildActivity(MimelorHomeActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		Intent i = shadowOf(home).getNextStartedActivity();
		if (i.getStringExtra("fclass").endsWith("SigninFragment")) // the first run's sign-in comes last
			i = shadowOf(home).getNextStartedActivity();
		assertEquals("LocationFragment[LOCATION_ID, fclass]", extras(i));
		MimelorFragmentActivity mall = open(i);
		waitForText(mall, "Website");
		assertEquals("Share\nFacebook\nFollow\nFour floors of shops, food and a cinema by the river.\nView on map\n"
				+ "Address\n1 12 Riverside Road, District 1, Vietnam 700000 (0.02km)\nOpening hours\n10:00 - 22:00 daily\n"
				+ "Website\nhttp://localhost:8765/pages/share.html?location=1\nBack\nHarbour Point Mall\n",
				text(mall.getWindow().getDecorView()));
		mall.findViewById(R.id.btnConciergeViewOnMap).performClick();
		assertEquals("ViewOnMapFragment[fclass]", extras(shadowOf(mall).getNextStartedActivity()));
	}
}
