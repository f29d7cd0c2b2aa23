/*
 * Drives the offers screens of the app under Robolectric against the local BackendServer and
 * asserts what a user would see. Each test starts the app through AppTest, then walks the UI by
 * clicking views and menu rows. Secondary activities are built from the intents the shadow
 * recorded, and for screens started for a result the result is handed back to the host by hand.
 * Helpers read list rows through the adapter, skipping header views, and count the browse events
 * the backend recorded. Expected dates are computed from the device clock at test time, so they
 * follow the current day.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.mimelor.eys.fragments.OfferDetailsFragment;
import com.mimelor.eys.fragments.RewardDetailsFragment;
import com.mimelor.eys.fragments.WebviewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** J1 browse offers and J2 featured, from the home screen. */
public class OffersTest extends AppTest {

	/**
	 * Offer names as the rows' description views show them; the tests compare row lists against
	 * these in order.
	 */
	private static final String COFFEE = "Second coffee free", SHOES = "Running shoes 40% off", DINNER = "Family dinner set";

	@Test
	public void listingShowsUnexpiredOffersNearestFirstWithTimeLeft() throws Exception {
		MimelorHomeActivity home = startApp();
		ListView list = offersList(home);
		// The dinner offer is only at the far mall; the ended facial offer is not listed.
		assertEquals(Arrays.asList(COFFEE, SHOES, DINNER), names(list));
		// Adapter positions count header views, so the first offer row sits at index h, not zero.
		int h = list.getHeaderViewsCount();
		// The coffee offer ends in 30 days and the shoes offer in 20, which agrees with the
		// nearest-first order checked above.
		assertEquals(timeLeft(30), row(list, h).mDateTextView.getText().toString());
		assertEquals(timeLeft(20), row(list, h + 1).mDateTextView.getText().toString());
		assertEquals("Stride Sneakers", row(list, h + 1).mTitleTextView.getText().toString());
		assertEquals("SAVE 40%", row(list, h + 1).mDiscountTextView.getText().toString());

		// Without a position fix the offers come newest first.
		noFix();
		// Opening Offers again reloads the list after the fix was cleared.
		leftMenu(home, "Offers");
		list = offersList(home);
		assertEquals(Arrays.asList(DINNER, SHOES, COFFEE), names(list));
	}

	@Test
	public void filtersAndSearchNarrowTheList() throws Exception {
		MimelorHomeActivity home = startApp();
		ListView list = offersList(home);

		// Only the categories of listed offers: not those of rewards or of ended offers.
		assertEquals(Arrays.asList("All Categories", "Fashion", "Food & Drink"),
				choose(home, R.id.btnOffersCategoryFilter, "Food & Drink"));
		assertEquals(Arrays.asList(COFFEE, DINNER), names(list));
		assertEquals("Food & Drink", text(home.findViewById(R.id.btnOffersCategoryFilter)).trim());

		// The zone list holds the zones of the listed offers' outlets.
		assertEquals(Arrays.asList("All Locations", "Ground floor", "Level 1"),
				choose(home, R.id.btnOffersZoneFilter, "Ground floor"));
		// Category and zone combine, so only the offer that is both Food & Drink and on the ground
		// floor remains.
		assertEquals(Arrays.asList(COFFEE), names(list));

		// A retailer replaces the category; the zone stays.
		choose(home, R.id.btnOffersMerchantFilter, "Stride Sneakers");
		// The list shrinks to the retailer's single offer while the ground-floor zone is still
		// chosen.
		assertEquals(Arrays.asList(SHOES), names(list));
		// The categories are then those of the retailer's offers.
		assertEquals(Arrays.asList("All Categories", "Fashion"), choose(home, R.id.btnOffersCategoryFilter, "Fashion"));
		assertEquals(Arrays.asList(SHOES), names(list));
		choose(home, R.id.btnOffersZoneFilter, "All Locations");
		assertEquals(Arrays.asList(SHOES), names(list));
		choose(home, R.id.btnOffersMerchantFilter, "All Retailers");
		// Clearing the zone and then the retailer brings back all three offers, which shows that
		// both filters were reset.
		assertEquals(Arrays.asList(COFFEE, SHOES, DINNER), names(list));

		// The search matches names, descriptions, retailers and categories.
		home.findViewById(R.id.llOffersListingSearchIcon).performClick();
		// Matching ignores case: FAMILY finds the dinner offer by its name.
		search(home, list, "FAMILY", DINNER);
		search(home, list, "stride", SHOES);
		search(home, list, "food", COFFEE, DINNER);
		// An empty query restores the full list in its nearest-first order.
		search(home, list, "", COFFEE, SHOES, DINNER);

		// The floor plan's "show offers" of a booth lists that outlet's offers.
		leftMenu(home, "Floor plan");
		// The floor plan loads in a WebView, and its JavaScript bridge is looked up only once the
		// view is shown.
		final WebView map = (WebView) home.findViewById(R.id.storeFinderWebView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.isShown();
			}
		});
		// The shadow holds the object the app registered under the name JSInterface; calling
		// showOffers on it by reflection does what a page script would do for booth 205.
		Object bridge = shadowOf(map).getJavascriptInterface("JSInterface");
		Method showOffers = bridge.getClass().getMethod("showOffers", String.class);
		// setAccessible lets the reflective call go through even when the bridge class is not
		// public.
		showOffers.setAccessible(true);
		showOffers.invoke(bridge, "205");
		// Booth 205 resolves to outlet 2, passed as an extra to a new screen host that is then
		// built from that intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("OUTLET_ID", 0));
		MimelorFragmentActivity booth = Robolectric.buildActivity(MimelorFragmentActivity.class, intent).setup().get();
		assertEquals(Arrays.asList(SHOES), names(offersList(booth)));
		// The retailer filter of that listing is preset to the outlet's retailer.
		assertEquals("Stride Sneakers", text(booth.findViewById(R.id.btnOffersMerchantFilter)).trim());
	}

	@Test
	public void rowOpensItsOfferDetails() throws Exception {
		MimelorHomeActivity home = startApp();
		ListView list = offersList(home);
		// Counts earlier browse events first, so the wait below can tell a new event from those
		// left by other tests.
		final int browsed = tracked(102, "BROWSE");
		// Row h + 1 is the second offer, the shoes offer, which is campaign 102.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(102, intent.getIntExtra("CAMPAIGN_ID", 0));
		final MimelorFragmentActivity details = Robolectric.buildActivity(MimelorFragmentActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(details.findViewById(R.id.tvOfferTitle)).equals(SHOES + "\n");
			}
		});
		// The shoes offer has a single image page.
		assertEquals(1, ((ViewPager) details.findViewById(R.id.pagOfferImage)).getAdapter().getCount());
		String shown = text(details.findViewById(R.id.scrOfferMainLayout));
		// The end date is midnight 20 days ahead, formatted with the same day, abbreviated month
		// and year pattern the screen shows.
		String date = new SimpleDateFormat("dd MMM yyyy").format(midnight(20).getTime());
		// Each label must be followed by a newline, so whole labels match rather than fragments;
		// $60.00 is the $100.00 price less 40%.
		for (String s : new String[] {"ENDS " + date, "$100.00", "40%", "$60.00", "BUY NOW", "Paid coupons are not refundable."}) {
			assertTrue(s + " in " + shown, shown.contains(s + "\n"));
		}
		// The nearest outlet comes first, with its distance.
		assertTrue(shown, shown.indexOf("L2-05") > 0 && shown.indexOf("L2-05") < shown.indexOf("G-03"));
		assertTrue(shown, text(details.findViewById(R.id.tvOfferDistance)).endsWith("km\n"));

		// The visit reaches the backend as a browse of this campaign.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tracked(102, "BROWSE") > browsed;
			}
		});

		// The terms button opens WebviewFragment in a screen host, whose WebView loads the
		// universal terms page from the local server.
		details.findViewById(R.id.btnOfferTandC).performClick();
		intent = shadowOf(details).getNextStartedActivity();
		assertEquals(WebviewFragment.class.getName(), intent.getStringExtra("fclass"));
		MimelorFragmentActivity terms = Robolectric.buildActivity(MimelorFragmentActivity.class, intent).setup().get();
		assertEquals("http://localhost:8765/pages/universal-terms.html",
				shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void featuredOpensTheMallsFeaturedCampaign() throws Exception {
		final MimelorHomeActivity home = startApp();
		leftMenu(home, "Featured");
		// For a visitor, Featured hosts an OfferDetailsFragment that shows the coffee offer.
		final OfferDetailsFragment offer = fragment(home, OfferDetailsFragment.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(offer.getView().findViewById(R.id.tvOfferTitle)).equals(COFFEE + "\n");
			}
		});
		assertEquals("Featured", text(home.findViewById(R.id.actionBarTitleTextView)).trim());

		// A club member gets the mall's featured reward.
		signUp(home, "member" + System.nanoTime() + "@mail.example", "secret1", "M1001", "club1001");
		// Leaving for Offers and coming back makes Featured load again, now for the signed-in
		// member.
		leftMenu(home, "Offers");
		leftMenu(home, "Featured");
		// The member sees a RewardDetailsFragment instead; its view may not exist yet, hence the
		// null check in the wait.
		final RewardDetailsFragment reward = fragment(home, RewardDetailsFragment.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reward.getView() != null
						&& text(reward.getView().findViewById(R.id.tvOfferTitle)).equals("Free movie ticket\n");
			}
		});
	}

	/** The offers list of the home screen (or a screen host) once it has rows. */
	private static ListView offersList(Activity a) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.offerListingListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list counts as ready only when the adapter holds more rows than headers,
				// that is, at least one offer.
				return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
			}
		});
		return list;
	}

	private static MimelorViewFactory.OffersListingRow row(ListView list, int position) {
		// Builds a fresh row view (convertView null) and casts it to the factory's row holder to
		// reach its text views.
		return (MimelorViewFactory.OffersListingRow) list.getAdapter().getView(position, null, list);
	}

	/** The offer names of the rows, as a user scrolling the list reads them. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// The null check runs on each pass, so a list without an adapter yields an empty result.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(row(list, i).mDescTextView.getText().toString());
		}
		return names;
	}

	/** Opens a filter screen with its button, picks a row, hands the result back; returns the rows offered. */
	private static List<String> choose(Activity host, int button, String pick) throws Exception {
		// The button starts the filter screen for a result; the shadow records that request, and
		// the select screen is built from its intent.
		tap(host.findViewById(button));
		ShadowActivity.IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
		MimelorFragmentActivity select = Robolectric.buildActivity(MimelorFragmentActivity.class, r.intent).setup().get();
		ListView l = (ListView) select.findViewById(R.id.locationsListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			rows.add((String) l.getAdapter().getItem(i));
		}
		// Clicks the pick at its index among the offered rows, after which the select screen
		// finishes with its result.
		l.performItemClick(null, rows.indexOf(pick), 0);
		assertTrue(select.isFinishing());
		// The select screen's result code and intent are delivered to the host by hand, because
		// the two activities were built separately.
		shadowOf(host).receiveResult(r.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return rows;
	}

	private static void search(Activity home, final ListView list, String word, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		((EditText) home.findViewById(R.id.edOffersSearch)).setText(word);
		// The rows are compared until they equal the expected names in order, so the test does not
		// depend on when filtering ends.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(list).equals(want);
			}
		});
	}

	private static void leftMenu(MimelorHomeActivity home, String title) throws Exception {
		ListView menu = (ListView) home.findViewById(R.id.leftMenuListView);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// The row text ends in a newline, the form text() gives a single label elsewhere in
			// these tests.
			if (text(menu.getAdapter().getView(i, null, menu)).equals(title + "\n")) {
				menu.performItemClick(null, i, 0);
				settle(100);
				return;
			}
		}
		fail("no menu row " + title);
	}

	private static <T> T fragment(FragmentActivity a, Class<T> c) {
		// Returns the first attached fragment of the class, or throws an AssertionError naming the
		// class when none is found.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		throw new AssertionError("no " + c.getSimpleName());
	}

	/** What the listing shows for an offer ending at midnight, days from today. */
	private static String timeLeft(int days) {
		// Milliseconds from now until midnight the given number of days ahead.
		long diff = midnight(days).getTimeInMillis() - System.currentTimeMillis();
		// d is whole days and h the hours left over; for example, 29 days 9 hours 30 minutes gives
		// d = 29 and h = 705 - 696 = 9, so the result is 29 DAYS 9 HRS, since both divisions
		// truncate.
		long d = diff / 86400000L, h = diff / 3600000L - 24 * d;
		// The singular is used only for exactly 1, so zero reads 0 DAYS or 0 HRS.
		return d + (d != 1 ? " DAYS " : " DAY ") + h + (h != 1 ? " HRS" : " HR");
	}

	private static Calendar midnight(int days) {
		// Starts at midnight today, then moves by the given days; Calendar.add carries over month
		// and year ends.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c;
	}

	private static int tracked(int campaignId, String action) {
		int n = 0;
		for (JsonObject o : BackendServer.getTrackedActivities()) {
			// An event counts only when both its objectId, compared as text, and its actionType
			// match.
			if (String.valueOf(campaignId).equals(o.get("objectId").getAsString()) && action.equals(o.get("actionType").getAsString())) {
				n++;
			}
		}
		return n;
	}

	private static void noFix() throws Exception {
		// Clears the private mDelivered field of the FusedLocationApi object by reflection, so the
		// app gets no position when it next loads the list.
		Field f = LocationServices.FusedLocationApi.getClass().getDeclaredField("mDelivered");
		f.setAccessible(true);
		f.set(LocationServices.FusedLocationApi, null);
	}
}
