/*
 * Robolectric tests of start-up: the first and a second launch, the home screen's left and right
 * menus, and the splash screen with no network. page reads the fragment the home ViewPager shows.
 * showsText polls that fragment's view text through waitFor, because the content arrives after the
 * activity is built. Started screens are checked through the intents Robolectric records, whose
 * "fclass" extra carries the fragment's class name.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.mimelor.SClientManager;
import com.mimelor.eys.fragments.EventListingFragment;
import com.mimelor.eys.fragments.OffersListingFragment;
import com.mimelor.eys.fragments.SigninFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * NATIVE graphics makes draw() put real pixels into the Bitmap, so the saved target/home.png shows
 * the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	/** The page the home screen's pager shows. */
	static Fragment page(MimelorHomeActivity home) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The adapter's instantiateItem for the current position gives the fragment on show, whose
		// view showsText reads.
		return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	/** Waits until the home screen's page shows the text. */
	static void showsText(final MimelorHomeActivity home, final String expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// page is looked up again on each poll, so a page that changes between polls is
				// followed.
				return text(page(home).getView()).contains(expected);
			}
		});
	}

	@Test
	public void firstLaunchSyncsShowsOffersAndSavesAPicture() throws Exception {
		MimelorHomeActivity home = startApp();

		// The first launch's blocking sync has already stored both locations when startApp
		// returns.
		assertEquals(2, SClientManager.getInstance().getAllLocations(home).size());
		assertTrue(page(home) instanceof OffersListingFragment);
		showsText(home, "Second coffee free");
		String shown = text(page(home).getView());
		// The page text is the failure message, so a failing run shows what was on screen.
		assertFalse(shown, shown.contains("Winter glow facial"));
		// The very first run puts sign-in on top.
		Intent signIn = shadowOf(home).getNextStartedActivity();
		// The sign-in screen is the first activity the first launch starts.
		assertEquals(SigninFragment.class.getName(), signIn.getStringExtra("fclass"));

		View root = home.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measuring and laying out at exactly 480 by 800 makes the decor view fill the bitmap it
		// is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(picture));
		// Creating the folder first keeps FileOutputStream from failing when target does not exist
		// yet.
		new File("target").mkdirs();
		OutputStream out = new FileOutputStream("target/home.png");
		// PNG is lossless, so the quality of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// A second launch goes home without the blocking sync, and sign-in stays away.
		MimelorHomeActivity again = startApp();
		showsText(again, "Second coffee free");
		// Null here means the second launch started no activity.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void menusOpenTheirScreens() throws Exception {
		MimelorHomeActivity home = startApp();
		home.findViewById(R.id.actionbar_left_menu_btn).performClick();
		ListView menu = (ListView) home.findViewById(R.id.leftMenuListView);
		assertTrue(menu.isShown());
		// The first rows stand below the action bar, where a tap reaches them.
		tapRow(menu, "Featured");
		showsText(home, "Second coffee free");
		home.findViewById(R.id.actionbar_left_menu_btn).performClick();
		tapRow(menu, "What's on");
		assertTrue(page(home) instanceof EventListingFragment);

		// The right menu's Sign In.
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		// A final local lets the anonymous Callable refer to the activity.
		final MimelorHomeActivity shown = home;
		// The right menu's list is looked for only once it exists, since it appears after the
		// button click.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.findViewById(R.id.rightMenuListView) != null;
			}
		});
		tapRow((ListView) home.findViewById(R.id.rightMenuListView), "Sign In");
		assertTrue(page(home) instanceof SigninFragment);
	}

	@Test
	public void noNetworkAndNoCacheShowsTheAlertAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		android.app.AlertDialog alert = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted, so finishing has taken effect before
		// it is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
