/*
 * Tests how the splash screen handles the update message that the test backend serves under KEY.
 * setMessage stores a JSON message whose text and required version are the given version. launch
 * builds the splash screen and polls until it finishes or a new dialog becomes the latest.
 * clearMessage removes the message after every test so later tests see none. The tests expect 2.2
 * and 3 to prompt and 2.1.2 not to, and a prompt that is not forced to hold off for its period
 * after it has been dismissed.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** The splash screen's in-app update message (server default LAUNCH_SCREEN_IN_APP_MESSAGE). */
public class UpdatePromptTest extends AppTest {

	private static final String KEY = "LAUNCH_SCREEN_IN_APP_MESSAGE";

	@After
	public void clearMessage() {
		// Runs after every test, so the message one test sets never reaches the next.
		BackendServer.setConfiguration(KEY, null);
	}

	@Test
	public void promptShowsForAnOlderVersionOncePerPeriod() throws Exception {
		setMessage("2.2", false);
		SplashScreenActivity splash = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertFalse(splash.isFinishing());
		assertEquals("Version 2.2 is out.", shadowOf(prompt).getMessage().toString());
		assertEquals("Update", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertEquals(MimelorHomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// Within its period the next launch goes home without it.
		splash = launch();
		assertTrue(splash.isFinishing());
		// The latest dialog is still the first prompt, so the second launch showed none within the
		// 60-minute period that setMessage sets.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedPromptOnlyOpensItsLink() throws Exception {
		setMessage("3", true);
		SplashScreenActivity splash = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// A forced prompt hides its cancel button, so the update link is the only way on.
		assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work of the click before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://localhost:8765/pages/app.html", store.getDataString());
	}

	@Test
	public void noPromptForTheCurrentVersion() throws Exception {
		setMessage("2.1.2", false);
		SplashScreenActivity splash = launch();
		assertTrue(splash.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MimelorHomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static void setMessage(String requiredVersion, boolean force) {
		// oncePerTimeInMinutes of 60 is what keeps the second launch in the first test free of the
		// prompt.
		BackendServer.setConfiguration(KEY, "{\"message\": \"Version " + requiredVersion + " is out.\", \"requiredVersion\": \""
				+ requiredVersion + "\", \"force\": " + force + ", \"actionUrl\": \"http://localhost:8765/pages/app.html\","
				+ " \"cancelButonTitle\": \"Later\", \"okButonTitle\": \"Update\", \"oncePerTimeInMinutes\": 60}");
	}

	/** Launches the splash screen and waits until it goes on or shows a message. */
	private static SplashScreenActivity launch() throws Exception {
		// A dialog from an earlier launch in the same test must not end the wait, so only a
		// different dialog instance counts.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		return splash;
	}
}
