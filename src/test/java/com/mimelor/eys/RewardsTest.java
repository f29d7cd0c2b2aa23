/*
 * Exercises the rewards, club membership, contact and social-link screens against the local
 * BackendServer. The tests share one pattern: a click starts a screen, started() waits for that
 * intent and takes it, open() builds a screen host from it and waits for a text, and
 * returnResult() hands a finished screen's result back to the screen that asked for it. home()
 * first empties the queue of started screens, so each started() call takes the screen from the
 * click just made. Point figures are checked on the confirm popup and again on the account page
 * after redeeming.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mimelor.eys.Constants.MenuType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Rewards and club membership (J19), contact us (J20) and connect with us (J21). */
public class RewardsTest extends AppTest {

	/** The home screen, with the first-run sign-in screen it asks for put aside. */
	private MimelorHomeActivity home() throws Exception {
		MimelorHomeActivity home = startApp();
		// The empty loop drains every intent queued at startup; without it, started() would return
		// the first-run sign-in screen instead of the one a test triggers.
		while (shadowOf(home).getNextStartedActivity() != null) {
		}
		return home;
	}

	/** Waits until the activity starts another one and returns that intent. */
	private static Intent started(final Activity a) throws Exception {
		// peek leaves the intent queued, so the following get takes that same intent.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens a secondary screen from its intent and waits until it shows the text. */
	private static MimelorFragmentActivity open(Intent i, String shows) throws Exception {
		MimelorFragmentActivity a = Robolectric.buildActivity(MimelorFragmentActivity.class, i).setup().get();
		waitForText(a, shows);
		return a;
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	private static void returnResult(Activity parent, Intent request, final Activity child) throws Exception {
		// Waits until the child has called finish, so the result it set is the one passed on.
		waitFor(() -> child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void clubSignIn(Activity a, String id, String password) {
		// A null id leaves the ID field untouched, for the screen where it is already filled in
		// and disabled.
		if (id != null) {
			((TextView) a.findViewById(R.id.edClubID)).setText(id);
		}
		((TextView) a.findViewById(R.id.edClubPassword)).setText(password);
		a.findViewById(R.id.btnClubSignIn).performClick();
	}

	/** Waits for an alert, closes it and returns its message. */
	private static String alertSays() throws Exception {
		AlertDialog d = dialog();
		d.dismiss();
		// String.valueOf turns a null message into the text null instead of throwing.
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** The texts of a list's rows, headers left out. */
	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<String>();
		// Footers are left out as well as headers, so the list holds only item rows.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			r.add(text(list.getAdapter().getView(i, null, list)));
		}
		return r;
	}

	private static void pick(ListView list, String row) {
		List<String> r = rows(list);
		for (int i = 0; i < r.size(); i++) {
			// Matching is by substring, so the first row that contains the text wins; the click
			// position adds the header count back.
			if (r.get(i).contains(row)) {
				list.performItemClick(null, list.getHeaderViewsCount() + i, 0);
				return;
			}
		}
		fail(row + " not in " + r);
	}

	/** Opens a select screen from the button, picks the row and hands the choice back. */
	private static void filter(Activity a, int button, String row) throws Exception {
		a.findViewById(button).performClick();
		Intent i = started(a);
		MimelorFragmentActivity select = open(i, row);
		pick((ListView) select.findViewById(R.id.locationsListView), row);
		returnResult(a, i, select);
	}

	@Test
	public void memberGetsFeaturedPointRewardAndSeesItOnTheAccount() throws Exception {
		MimelorHomeActivity home = home();
		signUp(home, "point" + System.nanoTime() + "@mail.example", "secret1");
		home.onClickMenu(MenuType.CLUB_313_MEMBERS, null);
		waitForText(home, "Club Sign In");
		clubSignIn(home, "M1001", "club1001");
		// Club sign-in starts a new home screen, which is built and then waited on until the
		// card's last-update text is filled.
		final MimelorHomeActivity member = Robolectric.buildActivity(MimelorHomeActivity.class, started(home)).setup().get();
		waitFor(() -> ((TextView) member.findViewById(R.id.tvMyCardLastUpdate)).length() > 0);
		String card = text(member.findViewById(R.id.vipRewardsMember));
		// The card shows the name, the number and the 500-point starting balance.
		assertTrue(card, card.contains("Ann Lee\nM1001\n") && card.contains("500\n"));

		// A 40 by 30 PNG is written to a temp file and returned below as the picked image's Uri.
		File photo = File.createTempFile("card", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		member.findViewById(R.id.imgMemberCamera).performClick();
		// The first item of the photo-source dialog starts the screen whose result is answered on
		// the next line.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		shadowOf(member).receiveResult(started(member), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals("Your photo has been saved.", alertSays());

		ListView menu = (ListView) member.findViewById(R.id.leftMenuListView);
		// Menu row 0 opens Featured, which shows the reward for a club member.
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		waitForText(member, "Free movie ticket");
		member.findViewById(R.id.btnOfferBuyNow).performClick();
		Intent request = started(member);
		MimelorFragmentActivity club = open(request, "Club Sign In");
		// The club screen carries the member's number with the field disabled, so only the
		// password is entered.
		assertEquals("M1001", ((TextView) club.findViewById(R.id.edClubID)).getText().toString());
		assertFalse(club.findViewById(R.id.edClubID).isEnabled());
		clubSignIn(club, null, "club1001");
		returnResult(member, request, club);
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The popup shows the balance of 500, the cost of 200 and the remaining 300, which is 500
		// minus 200.
		assertEquals("EYS\n500\n200\n300\nCancel\nConfirm\n", text(confirm));
		confirm.findViewById(R.id.btnPopupRewardsConfirm).performClick();
		Intent coupon = started(member);
		open(coupon, "Download Success!");

		member.onClickMenu(MenuType.CLUB_313_MEMBERS, null);
		waitFor(() -> member.findViewById(R.id.btnRewardsMyAccount) != null);
		tap(member.findViewById(R.id.btnRewardsMyAccount));
		waitFor(() -> text(member.findViewById(R.id.elvMyAccountRecentActivity)).contains("Free movie ticket"));
		// After redeeming, the member card pager is on its second page.
		assertEquals(1, ((ViewPager) member.findViewById(R.id.vipRewardsMember)).getCurrentItem());
		assertEquals("300\n6\n", text(member.findViewById(R.id.llMyAccountBalanceLayout)));
		String activity = text(member.findViewById(R.id.elvMyAccountRecentActivity));
		// Each entry shows a name, a change and the resulting balance: the welcome bonus took the
		// balance to 500, and the reward took it from 500 down to 300.
		assertTrue(activity, activity.contains("Free movie ticket\n-200\n300\n") && activity.contains("Welcome bonus\n500\n500\n"));
	}

	@Test
	public void rewardFromTheListingAsksForAppAndClubSignIn() throws Exception {
		MimelorHomeActivity home = home();
		String email = "open" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		// After signing out, the listing is browsed as a visitor, so the reward later asks for
		// both the app and the club sign-in.
		home.onClickMenu(MenuType.SIGN_OUT, null);
		home.onClickMenu(MenuType.CLUB_313_REWARDS, null);
		waitFor(() -> home.findViewById(R.id.offerListingListView) != null);
		ListView list = (ListView) home.findViewById(R.id.offerListingListView);
		// The listing holds three rewards before any filter is applied.
		waitFor(() -> rows(list).size() == 3);
		filter(home, R.id.btnRewardsSortFilter, "Date: Newest to Oldest");
		assertTrue(rows(list).get(0).contains("Birthday gift"));
		// On this screen the category button lists retailers, and picking one leaves only that
		// retailer's reward.
		filter(home, R.id.btnOffersCategoryFilter, "Starlight Cinemas");
		assertEquals(1, rows(list).size());
		assertTrue(rows(list).get(0).contains("Free movie ticket"));
		filter(home, R.id.btnOffersCategoryFilter, "Glow Beauty");
		pick(list, "Birthday gift");

		// Getting the reward first asks for app sign-in, done with the account created above.
		MimelorFragmentActivity reward = open(started(home), "GET NOW");
		reward.findViewById(R.id.btnOfferBuyNow).performClick();
		Intent request = started(reward);
		MimelorFragmentActivity signIn = open(request, "Sign");
		((TextView) signIn.findViewById(R.id.tvSignInEmail)).setText(email);
		((TextView) signIn.findViewById(R.id.passwordEditText)).setText("secret1");
		signIn.findViewById(R.id.signinBtn).performClick();
		// The sign-in confirmation must be accepted before the screen finishes.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(reward, request, signIn);

		// Once the user is signed in, the reward asks next for club sign-in.
		request = started(reward);
		MimelorFragmentActivity club = open(request, "Club Sign In");
		clubSignIn(club, "M1002", "club1001");
		assertEquals("The membership number or password is not correct.", alertSays());
		// A wrong password keeps the club screen open, so the user can try again.
		assertFalse(club.isFinishing());
		clubSignIn(club, "M1002", "club1002");
		returnResult(reward, request, club);
		open(started(reward), "Present this reward coupon in store");
	}

	@Test
	public void contactUsPageAndFormFromLearnMore() throws Exception {
		MimelorHomeActivity home = home();
		String email = "ask" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		ListView menu = (ListView) home.findViewById(R.id.leftMenuListView);
		// Menu row 7 shows the Contact us page, which has no form: its submit button is absent.
		menu.performItemClick(menu.getChildAt(7), 7, 0);
		waitFor(() -> text(home.findViewById(R.id.pager)).contains("Contact us"));
		assertNull(home.findViewById(R.id.btnContactUsSubmit));

		home.onClickMenu(MenuType.CLUB_313_MEMBERS, null);
		waitForText(home, "Club Sign In");
		home.findViewById(R.id.btnClubLearnMore).performClick();
		MimelorFragmentActivity learn = open(started(home), "Members collect points and stamps with every visit");
		learn.findViewById(R.id.btnRewardsLearnMoreViewFAQ).performClick();
		// The FAQ page opens in a web screen whose address is passed as the weburl extra.
		assertEquals("http://localhost:8765/pages/rewards-faqs.html", started(learn).getStringExtra("weburl"));
		learn.findViewById(R.id.btnRewardsLearnMoreContactUs).performClick();
		MimelorFragmentActivity form = open(started(learn), "Submit");
		// The form is prefilled from the account with the name, email and phone, plus a default
		// inquiry type.
		assertTrue(text(form.getWindow().getDecorView()).contains("Ann Lee\n" + email + "\n0123456789\nGift recommendation\n"));

		TextView mail = (TextView) form.findViewById(R.id.edContactUsEmail);
		mail.setText("");
		form.findViewById(R.id.btnContactUsSubmit).performClick();
		// The email is checked before the details, so the details alert comes up only once an
		// email is present.
		assertEquals("Please enter your email address.", alertSays());
		mail.setText(email);
		form.findViewById(R.id.btnContactUsSubmit).performClick();
		assertEquals("Please fill in details.", alertSays());
		((TextView) form.findViewById(R.id.detailEditText)).setText("Where is my card?");
		form.findViewById(R.id.btnContactUsSubmit).performClick();
		AlertDialog thanks = dialog();
		JsonObject sent = null;
		// The loop keeps the last message from this address; the unique address makes that the one
		// just sent.
		for (JsonObject m : BackendServer.getContactMessages()) {
			if (email.equals(m.get("email").getAsString())) {
				sent = m;
			}
		}
		assertEquals("Ann Lee", sent.get("name").getAsString());
		assertEquals("0123456789", sent.get("phoneno").getAsString());
		assertEquals("Gift recommendation", sent.get("inquirytype").getAsString());
		assertEquals("Where is my card?", sent.get("details").getAsString());
		assertTrue(text(thanks.getWindow().getDecorView()).contains("Thank you, your message has been sent."));
		thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the thanks dialog starts an intent that MenuType.detachFrom reads as
		// FEATURED.
		assertEquals(MenuType.FEATURED, MenuType.detachFrom(started(form), null));
	}

	@Test
	public void connectWithUsOpensTheSocialLinks() throws Exception {
		MimelorHomeActivity home = home();
		home.onClickMenu(MenuType.CONNECT_WITH_US, null);
		waitFor(() -> home.findViewById(R.id.connectWithUslistView) != null);
		ListView list = (ListView) home.findViewById(R.id.connectWithUslistView);
		waitFor(() -> rows(list).size() == 2);
		assertEquals("Harbour Point Mall\n", rows(list).get(0));
		pick(list, "Riverside Plaza");
		// Each mall's link is the share page with that location's id.
		assertEquals("http://localhost:8765/pages/share.html?location=2", started(home).getStringExtra("weburl"));
	}
}
