/*
 * Exercises the What's On list, event details and the push route into an event under Robolectric.
 * Tests that need it register the nested Calendar provider under the com.android.calendar
 * authority, so the app's calendar inserts land in its two lists and can be inspected. Screens are
 * reached by reading the intents each activity recorded as started, picked out by their fclass
 * extra. Backend side effects are checked by polling BackendServer's tracked activities. Event 302
 * is the dated workshop and 301 the ongoing jazz weekend.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.mimelor.SClientManager;
import com.mimelor.eys.fragments.EventDetailsFragment;
import com.mimelor.eys.fragments.FollowFragment;
import com.mimelor.eys.fragments.SigninFragment;
import com.mimelor.eys.fragments.ViewOnMapFragment;
import com.mimelor.model.SEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import backend.BackendServer;

public class EventsTest extends AppTest {

	/** Stands in for the device's calendar provider: keeps the inserted rows, numbered from 1. */
	public static class Calendar extends ContentProvider {
		/**
		 * Rows inserted into the events and reminders tables, in insertion order; the tests read
		 * them directly.
		 */
		final List<ContentValues> events = new ArrayList<ContentValues>();
		final List<ContentValues> reminders = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Any path other than /events goes to reminders.
			List<ContentValues> table = uri.getPath().equals("/events") ? events : reminders;
			table.add(values);
			// The returned id is the row's 1-based position in its list, so the first event row
			// gets id 1.
			return ContentUris.withAppendedId(uri, table.size());
		}

		/**
		 * Queries return no cursor; only inserts are recorded.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The text of every row the list's adapter holds. */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Starts after the header views, so only data rows are read.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			sb.append(text(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	/**
	 * Passes only when each name's first occurrence lies after the previous name's. For Kids art
	 * workshop then Live jazz weekend, at moves from -1 to the first index, and the second name
	 * must lie beyond it. A missing name gives -1, which is never above at.
	 */
	private static void waitForRows(final ListView list, final String... names) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String all = rows(list);
				int at = -1;
				for (String n : names) {
					if (all.indexOf(n) <= at) {
						return false;
					}
					at = all.indexOf(n);
				}
				// The count check keeps an extra, unexpected row from passing.
				return list.getCount() - list.getHeaderViewsCount() == names.length;
			}
		});
	}

	/**
	 * Opens the section from the left menu and waits for a data row, looking the list up on each
	 * poll since it may not exist at first.
	 */
	private static ListView openWhatsOn(final MimelorHomeActivity home) throws Exception {
		clickRow((ListView) home.findViewById(R.id.leftMenuListView), "What's on");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) home.findViewById(R.id.lvEventsList);
				return list != null && list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount();
			}
		});
		return (ListView) home.findViewById(R.id.lvEventsList);
	}

	/**
	 * Clicks the button that opens a select screen for a result, picks the row there and hands
	 * its answer back to the host, which was stopped meanwhile, as Android does.
	 */
	private static void choose(Activity host, int button, String row) throws Exception {
		host.findViewById(button).performClick();
		ShadowActivity.IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(host);
		in.callActivityOnStop(host);
		Activity sel = Robolectric.buildActivity(MimelorFragmentActivity.class, req.intent).setup().get();
		clickRow((ListView) sel.findViewById(R.id.locationsListView), row);
		assertTrue(sel.isFinishing());
		in.callActivityOnRestart(host);
		in.callActivityOnStart(host);
		// The result arrives after restart and start but before resume, so the host handles it
		// while started and not yet resumed.
		shadowOf(host).receiveResult(req.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		in.callActivityOnResume(host);
		// Idling the main looper runs work the result or resume posted, so the list reflects the
		// choice when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen an intent names and waits until its event shows. */
	private static Activity openDetails(Intent intent, final String title) throws Exception {
		final Activity details = Robolectric.buildActivity(MimelorFragmentActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView t = (TextView) details.findViewById(R.id.tvEventTitle);
				// isShown and the exact title show the details have loaded, not merely that the
				// view exists.
				return t != null && t.isShown() && title.equals(t.getText().toString());
			}
		});
		return details;
	}

	private static Intent nextScreen(Activity a, Class<?> fragment) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Skips and discards started intents for other screens until one hosts the given fragment;
		// skipped intents are gone from the queue.
		while (i != null && !fragment.getName().equals(i.getStringExtra("fclass"))) {
			i = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull(fragment.getSimpleName() + " not started", i);
		return i;
	}

	private static void waitForTracked(final String action, final int eventId) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Passes once any tracked entry matches all three fields; objectId is compared as
				// a string, so a numeric or text JSON value both match.
				for (JsonObject a : BackendServer.getTrackedActivities()) {
					if (action.equals(a.get("actionType").getAsString()) && "EVENT_CAMPAIGN".equals(a.get("objectType").getAsString())
							&& String.valueOf(eventId).equals(a.get("objectId").getAsString())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void whatsOnListsSearchesFiltersAndSortsEvents() throws Exception {
		MimelorHomeActivity home = startApp();
		ListView list = openWhatsOn(home);
		// Newest start first, each with its organiser.
		waitForRows(list, "Kids art workshop", "Live jazz weekend");
		String shown = rows(list);
		assertTrue(shown, shown.contains("Little Artists Club\nKids art workshop") && shown.contains("Harbour Point Events\nLive jazz weekend"));

		home.findViewById(R.id.flEventsSearchIcon).performClick();
		EditText search = (EditText) home.findViewById(R.id.edEventsSearch);
		assertTrue(search.isShown());
		// Upper-case JAZZ still finds Live jazz weekend, so search ignores case.
		search.setText("JAZZ");
		waitForRows(list, "Live jazz weekend");
		search.setText("");
		waitForRows(list, "Kids art workshop", "Live jazz weekend");

		choose(home, R.id.btnEventsOrganiserFilter, "Little Artists Club");
		// The button shows the chosen organiser, and its default text returns with All Organisers.
		assertEquals("Little Artists Club", text(home, R.id.btnEventsOrganiserFilter));
		waitForRows(list, "Kids art workshop");
		choose(home, R.id.btnEventsOrganiserFilter, "All Organisers");
		assertEquals(home.getString(R.string.organiser_filter_text), text(home, R.id.btnEventsOrganiserFilter));
		waitForRows(list, "Kids art workshop", "Live jazz weekend");

		// Oldest first reverses the default order.
		choose(home, R.id.btnEventsSortFilter, "Date: Oldest to Newest");
		assertEquals("Date: Oldest to Newest", text(home, R.id.btnEventsSortFilter));
		waitForRows(list, "Live jazz weekend", "Kids art workshop");
	}

	@Test
	public void rowOpensDetailsAndAddToCalendarIsRemembered() throws Exception {
		// Registering the provider before the app starts makes the calendar inserts go to it.
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		MimelorHomeActivity home = startApp();
		clickRow(openWhatsOn(home), "Kids art workshop");
		Intent intent = nextScreen(home, EventDetailsFragment.class);
		Activity details = openDetails(intent, "Kids art workshop");
		String shown = text(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Little Artists Club") && shown.contains("Riverside Plaza")
				&& shown.contains("88 Garden Street"));
		assertTrue(details.findViewById(R.id.end_event_date_textview).isShown());
		// Opening the details alone records a BROWSE entry.
		waitForTracked("BROWSE", 302);

		details.findViewById(R.id.eventVenueAddressTextView).performClick();
		Intent map = nextScreen(details, ViewOnMapFragment.class);
		// The venue is location 2, the one CoreTest reads back as Riverside Plaza.
		assertEquals(2, map.getIntExtra("LOCATION_ID", 0));

		assertEquals("Add to calendar", text(details, R.id.addToCalanderBtn));
		details.findViewById(R.id.addToCalanderBtn).performClick();
		// The event is read from local data to compare times to the millisecond.
		SEvent event = SClientManager.getInstance().getEventCampaignById(details, 302);
		assertEquals(1, calendar.events.size());
		ContentValues row = calendar.events.get(0);
		assertEquals("Kids art workshop", row.getAsString("title"));
		assertEquals(event.getStartTime().getTime(), (long) row.getAsLong("dtstart"));
		assertEquals(event.getEndTime().getTime(), (long) row.getAsLong("dtend"));
		assertTrue(row.getAsString("eventLocation").contains("88 Garden Street"));
		assertEquals(1, calendar.reminders.size());
		// event_id 1 is the id the provider returned for the first event row.
		assertEquals(1L, (long) calendar.reminders.get(0).getAsLong("event_id"));
		// The reminder's minutes field is 5.
		assertEquals(5, (int) calendar.reminders.get(0).getAsInteger("minutes"));
		assertEquals("Added to calendar", text(details, R.id.addToCalanderBtn));
		waitForTracked("CALENDAR_ADDED", 302);

		// The next visit remembers it and adds no second entry.
		details.finish();
		// The same intent reopens details; the label must come back from stored state.
		details = openDetails(intent, "Kids art workshop");
		assertEquals("Added to calendar", text(details, R.id.addToCalanderBtn));
		details.findViewById(R.id.addToCalanderBtn).performClick();
		// A second click on an added event inserts nothing.
		assertEquals(1, calendar.events.size());
	}

	@Test
	public void pushOpensOngoingEventThenCalendarFollowAndShare() throws Exception {
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		// The type and id extras are the push payload; the splash finishes after starting home,
		// which then starts the event details.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
				.putExtra("type", "ec").putExtra("id", "301");
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		MimelorHomeActivity home = Robolectric.buildActivity(MimelorHomeActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
		Activity details = openDetails(nextScreen(home, EventDetailsFragment.class), "Live jazz weekend");
		String shown = text(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Harbour Point Events") && shown.contains("Central Atrium")
				&& shown.contains("Weekly on Friday and Saturday"));
		// Ongoing: no end date; two images: the circle indicator.
		assertFalse(details.findViewById(R.id.end_event_date_textview).isShown());
		assertTrue(details.findViewById(R.id.indEventImage).isShown());
		// This route records an ALERT entry instead of BROWSE.
		waitForTracked("ALERT", 301);

		// An ongoing event repeats on its days from now on, for three hours each time.
		details.findViewById(R.id.addToCalanderBtn).performClick();
		ContentValues row = calendar.events.get(0);
		String rule = row.getAsString("rrule");
		// One year ahead as yyyyMMdd; the format has a fixed width, so string comparison orders
		// the dates.
		String nextYear = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 365L * 86400000));
		// The prefix is 30 characters (12 for FREQ=WEEKLY;, 12 for BYDAY=FR,SA; and 6 for UNTIL=),
		// so substring(30) is the UNTIL date, which must lie beyond a year from now.
		assertTrue(rule, rule.startsWith("FREQ=WEEKLY;BYDAY=FR,SA;UNTIL=") && rule.substring(30).compareTo(nextYear) > 0);
		// 10800 seconds is 3 × 3600.
		assertEquals("P10800S", row.getAsString("duration"));
		// Still one reminder for the one event.
		assertEquals(1, calendar.reminders.size());

		// Follow asks for sign-in first, then goes on to the follow screen.
		details.findViewById(R.id.followButton).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(SigninFragment.class.getName(), signIn.intent.getStringExtra("fclass"));
		// Signing up on details takes the place of the sign-in screen; a RESULT_OK with no data
		// then lets the follow go ahead.
		signUp(details, "events" + System.nanoTime() + "@mail.example", "secret1");
		shadowOf(details).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		Intent follow = nextScreen(details, FollowFragment.class);
		assertEquals("FOLLOW_EVENT", follow.getStringExtra("FOLLOW_TYPE"));
		assertEquals(301, follow.getIntExtra("FOLLOW_ID", 0));

		// Share by email, tracked once the mail app answers.
		details.findViewById(R.id.shareButton).performClick();
		// Item 0 of the latest dialog is the email choice.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult mail = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
		shadowOf(details).receiveResult(mail.intent, Activity.RESULT_OK, null);
		waitForTracked("EMAIL", 301);
	}
}
