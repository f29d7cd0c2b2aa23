/*
 * Checks sharing, the image gallery and the terms page reached from an offer's details, with the
 * app talking to the local BackendServer. openOffer starts the app, clicks the named offer and
 * builds its details screen from the started intent. Share events are looked up in the backend's
 * tracked activities, keeping only entries from a signed-in user for campaign 101, the coffee
 * offer.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Sharing, the image gallery and web pages, from an offer's details. */
public class ShareTest extends AppTest {

	@Test
	public void shareByMailCarriesTheBuiltMessageAndIsTracked() throws Exception {
		MimelorFragmentActivity details = openOffer("Second coffee free");
		details.findViewById(R.id.shareButton).performClick();
		// Sharing without an account first asks for sign-in; after signUp, answering that request
		// with RESULT_OK brings up the share options.
		Intent signin = shadowOf(details).getNextStartedActivity();
		assertEquals("com.mimelor.eys.fragments.SigninFragment", signin.getStringExtra("fclass"));
		signUp(details, "share" + System.nanoTime() + "@mail.example", "secret1");
		shadowOf(details).receiveResult(signin, Activity.RESULT_OK, null);

		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Mail", "SMS", "Twitter", "WhatsApp"), Arrays.asList(shadowOf(options).getItems()));
		shadowOf(options).clickOnItem(0);
		Intent mail = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Second coffee free on EYS", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Second coffee free at Bean Street Coffee: http://localhost:8765/pages/share.html?campaign=101",
				mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// Nothing is tracked while the mail app is open; the event is sent only once its result
		// comes back.
		assertNull(tracked("EMAIL"));
		shadowOf(details).receiveResult(mail, Activity.RESULT_OK, null);
		waitTracked("EMAIL");
		assertEquals("101", tracked("EMAIL").get("objectId").getAsString());
		assertEquals("CAMPAIGN", tracked("EMAIL").get("objectType").getAsString());

		// WhatsApp is not on this device: the user is told so.
		details.findViewById(R.id.shareButton).performClick();
		// Item 3 is WhatsApp in the option list checked above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		waitFor(() -> "WhatsApp is not installed.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		// Facebook: the feed dialog after a Facebook login; its Share posts and is tracked.
		com.facebook.Session.setTestAccount("fb" + System.nanoTime(), "Ann Lee", "ann@fb.example", "Ann", "Lee");
		details.findViewById(R.id.facebookButton).performClick();
		// Idling the main looper runs the queued work, so the feed dialog is showing before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(feed instanceof com.facebook.widget.WebDialog);
		assertEquals("Buy any coffee and get a second one free.", shadowOf(feed).getMessage().toString());
		feed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitTracked("FB");
		assertEquals("101", tracked("FB").get("objectId").getAsString());
	}

	@Test
	public void galleryOpensAtTheTappedImage() throws Exception {
		MimelorFragmentActivity details = openOffer("Second coffee free");
		ViewPager images = (ViewPager) details.findViewById(R.id.pagOfferImage);
		// Jumps to the second image without animation, then idles so the pager lays out its pages.
		images.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		shownPage(images).performClick();

		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(GalleryUrlActivity.class.getName(), next.getComponent().getClassName());
		GalleryUrlActivity gallery = Robolectric.buildActivity(GalleryUrlActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pagGalleryImage);
		TextView count = (TextView) gallery.findViewById(R.id.totalImages);
		assertEquals(2, pager.getAdapter().getCount());
		// The gallery opens at the tapped index 1, and the counter reads index + 1 over the count:
		// 2/2 here, and 1/2 after moving to page 0.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", count.getText().toString());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.indGalleryImage).getVisibility());
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", count.getText().toString());
	}

	@Test
	public void termsPageLoadsItsUrl() throws Exception {
		MimelorFragmentActivity details = openOffer("Second coffee free");
		details.findViewById(R.id.btnOfferTandC).performClick();
		MimelorFragmentActivity page = Robolectric.buildActivity(MimelorFragmentActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		settle(300);
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals("http://localhost:8765/pages/universal-terms.html", url);
		// The page is fetched from the local server to prove it exists; the \A delimiter makes
		// next() return the whole stream as one token.
		InputStream in = new URL(url).openStream();
		try {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Offer terms"));
		} finally {
			in.close();
		}
	}

	/** Starts the app and taps the named offer in the home screen's list. */
	private MimelorFragmentActivity openOffer(final String name) throws Exception {
		MimelorHomeActivity home = startApp();
		final ListView list = (ListView) home.findViewById(R.id.offerListingListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until a row for the offer exists before clicking it.
				return position(list, name) >= 0;
			}
		});
		// position() counts adapter positions including headers, which is what performItemClick
		// expects.
		list.performItemClick(null, position(list, name), 0);
		MimelorFragmentActivity details = Robolectric.buildActivity(MimelorFragmentActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The details screen counts as ready once its text contains the offer name.
				return text(details.getWindow().getDecorView()).contains(name);
			}
		});
		return details;
	}

	private static int position(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (text(a.getView(i, null, list)).contains(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The image of the page the pager shows. */
	private static View shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one on screen, and
			// its first grandchild is the image view that takes the click.
			if (page.getLeft() == pager.getScrollX()) {
				return ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0);
			}
		}
		throw new AssertionError("no page shown");
	}

	private static JsonObject tracked(String action) {
		for (JsonObject a : BackendServer.getTrackedActivities()) {
			// A null endUserId marks an event with no user, so only events of the signed-in user
			// for campaign 101 count, and the first one found is returned.
			if (action.equals(a.get("actionType").getAsString()) && !a.get("endUserId").isJsonNull()
					&& "CAMPAIGN".equals(a.get("objectType").getAsString()) && "101".equals(a.get("objectId").getAsString())) {
				return a;
			}
		}
		return null;
	}

	private static void waitTracked(final String action) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tracked(action) != null;
			}
		});
	}
}
