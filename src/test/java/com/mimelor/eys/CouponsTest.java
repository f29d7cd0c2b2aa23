/*
 * Drives the coupon flows through the real screens under Robolectric: getting a free coupon after
 * a sign-in detour, buying one through a PayPal page served by the local backend on port 8765,
 * redeeming online and offline, and filtering My Coupons. Screens are chained by taking the intent
 * the current activity recorded as started and building it with open, which also clears that
 * activity's started-intent queue, so a screen a click starts is opened before the next click.
 * Paid steps set the static BackendServer.paymentsApproved flag just before a try block whose
 * finally resets it. Each test signs up with an email carrying System.nanoTime, so each run makes
 * a new address.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SUser;
import com.mimelor.eys.fragments.SigninFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

public class CouponsTest extends AppTest {

	/** Opens the offer with this name from the home screen's offers list. */
	private static MimelorFragmentActivity openOffer(MimelorHomeActivity home, String name) throws Exception {
		final ListView list = (ListView) home.findViewById(R.id.offerListingListView);
		// The adapter count includes header views, so the list is ready only once it holds more
		// entries than headers.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
			}
		});
		// Positions start after the headers and go unchanged to performItemClick, whose positions
		// count headers too; getView with a null convertView builds a fresh row whose text can be
		// read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains(name)) {
				list.performItemClick(row, i, 0);
				return open(home);
			}
		}
		throw new AssertionError("no offer " + name);
	}

	/** Builds the screen the activity started last. */
	private static MimelorFragmentActivity open(Activity from) throws Exception {
		// The shadow records started intents instead of launching them; clearing the rest keeps a
		// later lookup from returning an older screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		shadowOf(from).clearNextStartedActivities();
		return open(next);
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	@Test
	public void getCoupon() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "get" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		// Signing out makes the GET NOW click need a sign-in first.
		SClientManager.getInstance().signOut(home);
		final MimelorFragmentActivity details = openOffer(home, "Second coffee free");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(details.getWindow().getDecorView()).contains("GET NOW");
			}
		});
		details.findViewById(R.id.btnOfferBuyNow).performClick();
		// signed out: the sign-in screen opens for a result
		ShadowActivity.IntentForResult forResult = shadowOf(details).getNextStartedActivityForResult();
		// The fclass extra carries the fragment class name, which is how the target screen is
		// identified here.
		assertEquals(SigninFragment.class.getName(), forResult.intent.getStringExtra("fclass"));
		shadowOf(details).clearNextStartedActivities();
		final MimelorFragmentActivity signin = Robolectric.buildActivity(MimelorFragmentActivity.class, forResult.intent).setup().get();
		settle(300);
		((EditText) signin.findViewById(R.id.tvSignInEmail)).setText(email);
		((EditText) signin.findViewById(R.id.passwordEditText)).setText("secret1");
		signin.findViewById(R.id.signinBtn).performClick();
		// The dialog shown after the sign-in click must be confirmed before the screen finishes.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signin.isFinishing();
			}
		});
		// A RESULT_OK code is what lets details go on with the pending click below.
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		// the click replays and the coupon is made
		shadowOf(details).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(signin).getResultIntent());
		// The coupon is made asynchronously; the wait ends when details starts the next screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(details).peekNextStartedActivity() != null;
			}
		});
		final MimelorFragmentActivity downloaded = open(details);
		String shown = text(downloaded.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Download Success!") && shown.contains("BEAN2FOR1"));
		final ImageView barcode = (ImageView) downloaded.findViewById(R.id.barCodeImageView);
		// The barcode is set later, so the wait ends once the image holds a bitmap.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return barcode.getDrawable() instanceof BitmapDrawable;
			}
		});
		// the tip turns the expiry alert on at the backend
		downloaded.findViewById(R.id.txtTipDetails).performClick();
		assertEquals("Preferences updated", message(dialog()));
		// The dialog alone does not prove the change, so the local preference is read back too.
		assertTrue(SClientManager.getInstance().isPreferenceEnable(downloaded, SUser.Preference.COUPON_EXPIRY));
		// Done: My Coupons, New tab
		downloaded.findViewById(R.id.actionbar_right_menu_tv).performClick();
		// Built as a MimelorHomeActivity directly, since open returns a MimelorFragmentActivity.
		Intent next = shadowOf(downloaded).getNextStartedActivity();
		final MimelorHomeActivity coupons = Robolectric.buildActivity(MimelorHomeActivity.class, next).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(coupons).contains("Second coffee free");
			}
		});
	}

	/** Coupons left of the running shoes offer, as the backend tells. */
	private static int available(Context c) {
		// Refreshing campaigns first makes the count reflect the backend's latest answer instead
		// of an earlier sync.
		SClientManager.getInstance().updateCampaignsSynchronusly(c);
		return SClientManager.getInstance().getCampaignById(c, 102).getCouponsAvailable();
	}

	/** Buys the open offer with PayPal: the payment screen on the provider's page. */
	private static MimelorFragmentActivity buy(final MimelorFragmentActivity details) throws Exception {
		// Clearing recorded dialogs makes dialog() find the payment-choice dialog this click opens
		// rather than an earlier one.
		ShadowAlertDialog.reset();
		details.findViewById(R.id.btnOfferBuyNow).performClick();
		dialog().findViewById(R.id.payWithPaypalBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(details).peekNextStartedActivity() != null;
			}
		});
		return open(details);
	}

	private static String get(String url) throws Exception {
		// The delimiter \A matches only at the start of input, so next() returns the whole body as
		// one token; an empty body makes next() throw NoSuchElementException.
		Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		String s = in.next();
		in.close();
		return s;
	}

	/** Follows the payment page's link to the address starting with to, as the WebView would. */
	private static void follow(MimelorFragmentActivity payment, String to) throws Exception {
		WebView web = (WebView) payment.findViewById(R.id.webviewPayment);
		// Robolectric's WebView loads nothing, so the URL it was asked to load is fetched here
		// with a plain HTTP request.
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://localhost:8765/"));
		// Pattern.quote keeps the dots and slashes in to literal; the group runs up to the closing
		// quote, so any query string comes along.
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(to) + "[^\"]*)\"").matcher(get(page));
		assertTrue(m.find());
		// Hrefs in HTML escape & as &amp;, which must be undone before the URL is handed on.
		String url = m.group(1).replace("&amp;", "&");
		ShadowAlertDialog.reset();
		// Calling the app's WebViewClient directly plays the navigation it would see, with the two
		// callbacks in the order a real load sends them.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	@Test
	public void buyCoupon() throws Exception {
		MimelorHomeActivity home = startApp();
		signUp(home, "buy" + System.nanoTime() + "@mail.example", "secret1");
		final MimelorFragmentActivity details = openOffer(home, "Running shoes 40% off");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(details.getWindow().getDecorView()).contains("BUY NOW");
			}
		});
		// Taken before any purchase, so each later step can compare against it.
		final int available = available(details);
		// paid at the provider, but the billing answers unpaid
		MimelorFragmentActivity payment = buy(details);
		follow(payment, "http://localhost:8765/paymentSuccess");
		AlertDialog d = dialog();
		assertEquals("The payment has not been completed.", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(0);
		assertTrue(payment.isFinishing());
		// An unchanged count shows the unpaid attempt took no coupon.
		assertEquals(available, available(details));
		// cancelled: the purchase is revoked
		payment = buy(details);
		follow(payment, "http://localhost:8765/paymentCancelled");
		assertEquals("Payment Canceled", message(dialog()));
		// The revoke is asynchronous, so the count is polled until it returns to its starting
		// value.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return available(details) == available;
			}
		});
		// paid, as only a test can make the billing answer
		BackendServer.paymentsApproved = true;
		// The finally resets the static flag even when a wait fails, so later tests start with
		// payments unapproved.
		try {
			final MimelorFragmentActivity paid = buy(details);
			follow(paid, "http://localhost:8765/paymentSuccess");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(paid).peekNextStartedActivity() != null;
				}
			});
			// The final local paid cannot be used past the try block, so it is copied into payment
			// for the check below.
			payment = paid;
		} finally {
			BackendServer.paymentsApproved = false;
		}
		String shown = text(open(payment).getWindow().getDecorView());
		assertTrue(shown, shown.contains("Purchase Success!"));
	}

	/** Gets a coupon of the campaign as OfferDetails does (and pays for it when payment is given). */
	private static int coupon(final Context c, int campaignId, SCampaign.PaymentMethod payment) throws Exception {
		// Anonymous listeners can capture only final variables, so responses are written into this
		// array: slot 0 holds the create answer and slot 1 the payment confirmation.
		final SRequest.Response[] r = new SRequest.Response[2];
		SClientManager.getInstance().requestCreateCouponSynchronously(c, campaignId, payment, listener(r, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r[0] != null;
			}
		});
		// A paid coupon needs a second call confirming the payment with the token and
		// transactionId from the create answer, and payments are approved only for that call.
		if (payment != null) {
			BackendServer.paymentsApproved = true;
			try {
				SClientManager.getInstance().requestConfirmPaymentCoupon(c, r[0].result.get("token"),
						Integer.parseInt(r[0].result.get("transactionId")), listener(r, 1));
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return r[1] != null;
					}
				});
			} finally {
				BackendServer.paymentsApproved = false;
			}
			// After a confirmed payment the couponId comes from the confirmation answer; parseInt
			// throws NumberFormatException when the key is missing.
			r[0] = r[1];
		}
		return Integer.parseInt(r[0].result.get("couponId"));
	}

	/**
	 * Only the completion callback matters: it stores the response at index i, which the callers'
	 * waits poll for.
	 */
	private static SRequest.AsyncTaskListner listener(final SRequest.Response[] r, final int i) {
		return new SRequest.AsyncTaskListner() {
			public void onStartRequest() {
			}

			public void onCompleteRequest(SRequest.Response response) {
				r[i] = response;
			}
		};
	}

	/** Home on My Coupons, as fireHomeScreenIntent opens it. */
	private static MimelorHomeActivity myCoupons(Context c) throws Exception {
		Intent i = new Intent(c, MimelorHomeActivity.class);
		Constants.MenuType.MY_COUPONS.attachTo(i, null);
		return Robolectric.buildActivity(MimelorHomeActivity.class, i).setup().get();
	}

	/** Opens the coupon with this name from My Coupons. */
	private static MimelorFragmentActivity openCoupon(final Activity home, final String name) throws Exception {
		// The list is polled until the name shows, so the loop below sees loaded rows.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(home).contains(name);
			}
		});
		ListView list = (ListView) home.findViewById(R.id.lvMyCouponsList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains(name)) {
				list.performItemClick(row, i, 0);
				break;
			}
		}
		final MimelorFragmentActivity details = open(home);
		// The button label turning to REDEEM marks the details as loaded for an owned coupon.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(details.findViewById(R.id.btnOfferBuyNow)).contains("REDEEM");
			}
		});
		return details;
	}

	/** Opens the coupon with this name from My Coupons, then its redeem screen. */
	private static MimelorFragmentActivity openRedeem(Activity home, String name) throws Exception {
		MimelorFragmentActivity details = openCoupon(home, name);
		details.findViewById(R.id.btnOfferBuyNow).performClick();
		return open(details);
	}

	/** Types the code on the redeem screen and taps Redeem. */
	private static void redeem(MimelorFragmentActivity redeem, String code) {
		// Clearing recorded dialogs lets the caller's dialog() see only the answer to this redeem.
		ShadowAlertDialog.reset();
		((EditText) redeem.findViewById(R.id.redemptionCodeEditText)).setText(code);
		redeem.findViewById(R.id.actionbar_right_menu_tv).performClick();
	}

	@Test
	public void redeemOnline() throws Exception {
		MimelorHomeActivity home = startApp();
		signUp(home, "redeem" + System.nanoTime() + "@mail.example", "secret1");
		// Gets the free coffee coupon straight through the request API, skipping the offer
		// screens.
		coupon(home, 101, null);
		MimelorFragmentActivity details = openCoupon(myCoupons(home), "Second coffee free");
		String shown = text(details.getWindow().getDecorView());
		// The trailing newline keeps REDEEMED from matching as REDEEM.
		assertTrue(shown, shown.contains("REDEEM\n") && shown.contains("Booth number: L1-01"));
		details.findViewById(R.id.btnOfferBuyNow).performClick();
		final MimelorFragmentActivity redeem = open(details);
		redeem(redeem, "BEAN9");
		AlertDialog d = dialog();
		assertEquals("The redemption code is not correct.", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A lowercase entry is accepted online.
		redeem(redeem, "bean2");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return redeem.isFinishing();
			}
		});
		// home opens on the Used tab, which lists it as redeemed
		final MimelorHomeActivity used = Robolectric.buildActivity(MimelorHomeActivity.class,
				shadowOf(redeem).getNextStartedActivity()).setup().get();
		// The two texts may come from different rows; the check only asks that the list shows
		// each.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(used).contains("Second coffee free") && rows(used).contains("REDEEMED");
			}
		});
		shown = text(openCoupon(used, "Second coffee free").getWindow().getDecorView());
		// The expected date is today's in the default locale, matching what the screen prints.
		assertTrue(shown, shown.contains("REDEEMED " + new SimpleDateFormat("dd MMM yyyy").format(new Date())));
	}

	@Test
	public void redeemOffline() throws Exception {
		final MimelorHomeActivity home = startApp();
		signUp(home, "offline" + System.nanoTime() + "@mail.example", "secret1");
		// The free coupon's id is kept to read its local status later; 102 is bought, with
		// payments approved inside coupon.
		final int id = coupon(home, 101, null);
		coupon(home, 102, SCampaign.PaymentMethod.PP);
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network is saved so it can be restored at the end.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A disconnected Wi-Fi NetworkInfo becomes the active network, so the app sees itself
		// offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// a bought coupon needs the network
		MimelorFragmentActivity redeem = openRedeem(myCoupons(home), "Running shoes 40% off");
		redeem(redeem, "STRIDE");
		AlertDialog d = dialog();
		assertEquals("Check your internet connection and try again.", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the code is checked on the device and the redemption kept for later
		redeem = openRedeem(myCoupons(home), "Second coffee free");
		redeem(redeem, "BEAN9");
		d = dialog();
		// The offline check answers not valid, where the online one answered not correct.
		assertEquals("The redemption code is not valid.", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		redeem(redeem, "BEAN1");
		final MimelorFragmentActivity done = redeem;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done.isFinishing();
			}
		});
		final MimelorHomeActivity used = Robolectric.buildActivity(MimelorHomeActivity.class,
				shadowOf(done).getNextStartedActivity()).setup().get();
		// Used shows the offline redemption but not the bought coupon, whose redemption failed.
		waitRows(used, "REDEEMED", "Running shoes");
		// Until the upload, the local status stays REDEEMED_OFFLINE.
		assertEquals(SCoupon.CouponStatus.REDEEMED_OFFLINE, SClientManager.getInstance().getCouponById(home, id).getStatus());
		// the network comes back: the redemption is uploaded
		shadowOf(cm).setActiveNetworkInfo(online);
		// The connectivity broadcast is sent by hand, with EXTRA_NO_CONNECTIVITY false, to report
		// the network as back.
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SClientManager.getInstance().getCouponById(home, id).getStatus() == SCoupon.CouponStatus.REDEEMED;
			}
		});
	}

	/** Taps a My Coupons filter button, picks the row with this text and brings the choice back. */
	private static void filter(MimelorHomeActivity home, int button, String row) throws Exception {
		// Unlike the events tests, the host is neither paused nor stopped while the select screen
		// runs; the result goes straight back.
		home.findViewById(button).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).clearNextStartedActivities();
		MimelorFragmentActivity select = Robolectric.buildActivity(MimelorFragmentActivity.class, forResult.intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.locationsListView);
		// Every row whose trimmed text equals row is clicked; with no break, duplicate rows are
		// each clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (text(v).trim().equals(row)) {
				list.performItemClick(v, i, 0);
			}
		}
		// The row name is the failure message, naming a choice that matched no row.
		assertTrue(row, select.isFinishing());
		shadowOf(home).receiveResult(forResult.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/**
	 * When hidden is null, only the shown text is checked.
	 */
	private static void waitRows(final Activity home, final String shown, final String hidden) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String rows = rows(home);
				return rows.contains(shown) && (hidden == null || !rows.contains(hidden));
			}
		});
	}

	@Test
	public void myCouponsTabsFiltersAndSearch() throws Exception {
		MimelorHomeActivity start = startApp();
		signUp(start, "mine" + System.nanoTime() + "@mail.example", "secret1");
		// Three coupons: 101 and 103 stay new, and a second 101 is redeemed directly with the
		// current date.
		coupon(start, 101, null);
		coupon(start, 103, null);
		final SRequest.Response[] r = new SRequest.Response[1];
		SClientManager.getInstance().requestRedeemCoupon(start, coupon(start, 101, null), "BEAN1", new Date(), listener(r, 0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r[0] != null;
			}
		});
		final MimelorHomeActivity home = myCoupons(start);
		waitRows(home, "Family dinner set", null);
		// The New tab lists the unredeemed 101 and no REDEEMED row.
		waitRows(home, "Second coffee free", "REDEEMED");
		// search
		((EditText) home.findViewById(R.id.edCouponsSearch)).setText("dinner");
		waitRows(home, "Family dinner set", "Second coffee free");
		((EditText) home.findViewById(R.id.edCouponsSearch)).setText("");
		waitRows(home, "Second coffee free", null);
		// retailer, then type
		filter(home, R.id.btnCouponRetailersFilter, "Lantern Bistro");
		waitRows(home, "Family dinner set", "Second coffee free");
		// The type filter applies on top of the retailer filter, so the list stays the same.
		filter(home, R.id.btnCouponTypeFilter, "offers");
		waitRows(home, "Family dinner set", "Second coffee free");
		filter(home, R.id.btnCouponRetailersFilter, "All Retailers");
		waitRows(home, "Second coffee free", null);
		// the Used tab, by history
		tap(home.findViewById(R.id.usedCouponsBtn));
		// The Used tab shows the redeemed 101 but not the new dinner set.
		waitRows(home, "REDEEMED", "Family dinner set");
		filter(home, R.id.btnCouponHistoryFilter, "Redeemed");
		waitRows(home, "REDEEMED", "Family dinner set");
	}

	/** The rows My Coupons lists. */
	private static String rows(Activity a) {
		// Header rows are included here, and a missing list or adapter yields an empty string, so
		// waits can start before the list exists.
		ListView list = (ListView) a.findViewById(R.id.lvMyCouponsList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(text(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}
}
