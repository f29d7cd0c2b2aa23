package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.ibeacon.service.IBeaconService;
import com.mimelor.ibeacon.service.SBeaconService;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Jobs that run without a screen: the host delivers their intents as Android would. */
public class BackgroundTest extends AppTest {

	private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushRegistersRefreshesNotifiesOpensTheOfferAndUnregisters() throws Exception {
		startApp();
		waitFor(() -> notifications().size() == 1); // the mall alert at start, with its content refresh
		Intent registration = startedService(GCMIntentService.class);
		String regId = registration.getStringExtra("registration_id");
		gcm(registration);
		waitFor(() -> BackendServer.getPushTokens().containsValue(regId));

		// a push naming an event or offer the app does not have refreshes the events or offers
		int seen = BackendServer.getRequests().size();
		gcm(new Intent(GCM_RECEIVE).putExtra("type", "ec").putExtra("id", "303"));
		waitFor(() -> requestedSince(seen, "GetActiveEventCampaigns"));
		gcm(new Intent(GCM_RECEIVE).putExtra("type", "c").putExtra("id", "104"));
		waitFor(() -> requestedSince(seen, "GetActiveCampaigns"));

		gcm(new Intent(GCM_RECEIVE).putExtra("type", "c").putExtra("id", "101")
				.putExtra("title", "Today only").putExtra("message", "Two coffees for one"));
		Notification n = waitForNotification("Two coffees for one");
		assertEquals("Today only", n.extras.getString(Notification.EXTRA_TITLE));

		// the tap opens the splash with the push's type and id, then the home screen opens the offer
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		waitFor(splash::isFinishing);
		ActivityController<MimelorHomeActivity> home = Robolectric.buildActivity(MimelorHomeActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		MimelorFragmentActivity offer = Robolectric.buildActivity(MimelorFragmentActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup().get();
		waitFor(() -> text(offer.getWindow().getDecorView()).contains("Buy any coffee and get a second one free."));
		// turning the device rebuilds the home screen, which does not open the offer again
		home.recreate();
		for (Intent next; (next = shadowOf(home.get()).getNextStartedActivity()) != null; ) {
			assertFalse(next.hasExtra("CAMPAIGN_ID"));
		}

		// once unregistered, the device's next request carries no token
		String deviceId = null;
		for (Map.Entry<String, String> e : BackendServer.getPushTokens().entrySet()) {
			if (regId.equals(e.getValue())) {
				deviceId = e.getKey();
			}
		}
		gcm(new Intent(GCM_REGISTRATION).putExtra("unregistered", regId));
		signUp(app, "push" + System.nanoTime() + "@mail.example", "secret1");
		assertEquals("", BackendServer.getPushTokens().get(deviceId));
	}

	@Test
	public void bootRestartsLocationMonitoring() throws Exception {
		// the app ran while the device was away from the malls
		LocationServices.deliverLocation(app, location(10.7600, 106.7100));
		startApp();
		assertTrue(notifications().isEmpty());
		// the device restarts beside mall 1: the app's process and its fences are gone
		resetApp();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor(() -> notifications().size() == 1);
	}

	@Test
	public void leavingTheUserFenceCentresItAgainOnTheDevice() throws Exception {
		startApp(); // both malls make the cap, so a fence around the device joins theirs
		assertEquals(LATITUDE, userFence().getLatitude(), 1e-9);
		Location away = location(10.8000, 106.7500);
		LocationServices.deliverLocation(app, away);
		waitFor(() -> userFence().getLatitude() == away.getLatitude() && userFence().getLongitude() == away.getLongitude());
	}

	/** Where the fence around the device stands, as the location service holds it. */
	private static Location userFence() throws Exception {
		Object fence = ((Map<?, ?>) field(LocationServices.GeofencingApi, "mFences")).get("12345");
		return location((Double) field(fence, "mLatitude"), (Double) field(fence, "mLongitude"));
	}

	@Test
	public void closingTheHomeScreenRestartsTheBeaconServiceByAlarm() throws Exception {
		startApp();
		while (shadowOf(app).getNextStartedService() != null) {
			// the splash's own start of the beacon service
		}
		Robolectric.buildActivity(MimelorHomeActivity.class).setup().pause().stop().destroy();
		int fired = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("BLE_SERVICE".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("ALARM_TYPE_KEY"))) {
				a.operation.send();
				fired++;
			}
		}
		settle(100);
		assertTrue(fired > 0);
		assertEquals(SBeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void couponExpiryReminderOnlyForItsSignedInOwnerWithTheAlertOn() throws Exception {
		MimelorHomeActivity home = startApp();
		signUp(home, "owner" + System.nanoTime() + "@mail.example", "secret1");
		createCoupon(home, 103);
		SCoupon coupon = SClientManager.getInstance().getAllCoupons(home).get(0);
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(home.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if ("ALARM_TYPE_COUPON_EXPIRY".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("ALARM_TYPE_KEY"))) {
				alarm = a;
			}
		}
		// a coupon of under a week (over two days) is reminded one day before it ends, in the server's words
		assertEquals(coupon.getCouponExpirationTime().getTime() - 86400000L, alarm.triggerAtTime);
		alarm.operation.send(); // the alert is off until the owner turns it on
		setPreference(home, SUser.Preference.COUPON_EXPIRY, SUser.PreferenceStatus.ENABLE);
		alarm.operation.send();
		String reminder = "Family dinner set from Lantern Bistro will expire in 1 day.";
		waitForNotification(reminder);

		// nor for the signed out owner, nor for another user
		SClientManager.getInstance().signOut(home);
		alarm.operation.send();
		signUp(home, "other" + System.nanoTime() + "@mail.example", "secret1");
		setPreference(home, SUser.Preference.COUPON_EXPIRY, SUser.PreferenceStatus.ENABLE);
		alarm.operation.send();
		settle(500);
		assertEquals(1, notificationsWith(reminder));
	}

	@Test
	public void interactiveNotificationGetNowCollectsTheOfferAndDismissOnlyDismisses() throws Exception {
		MimelorHomeActivity home = startApp();
		signUp(home, "tap" + System.nanoTime() + "@mail.example", "secret1");
		gcm(new Intent(GCM_RECEIVE).putExtra("type", "c").putExtra("id", "101").putExtra("message", "Coffee time"));
		Notification first = waitForNotification("Coffee time");
		assertEquals("Get Now", first.actions[0].title.toString());
		assertEquals("Dismiss", first.actions[1].title.toString());
		first.actions[1].actionIntent.send();
		waitFor(() -> notificationsWith("Coffee time") == 0);

		gcm(new Intent(GCM_RECEIVE).putExtra("type", "c").putExtra("id", "101").putExtra("message", "Coffee again"));
		waitForNotification("Coffee again").actions[0].actionIntent.send();
		waitFor(() -> notificationsWith("Coffee again") == 0 && !SClientManager.getInstance().getAllCoupons(home).isEmpty());
		settle(500);
		List<SCoupon> coupons = SClientManager.getInstance().getAllCoupons(home);
		assertEquals(1, coupons.size());
		assertEquals(101, coupons.get(0).getCampaignId().intValue());
	}

	@Test
	public void mallEntryAlertsOffersUpToTheDailyCapWithTheAlertOn() throws Exception {
		int sent = alertsSent();
		int events = geofenceEvents().size();
		MimelorHomeActivity home = startApp();
		waitFor(() -> notifications().size() == 1 && alertsSent() == sent + 1); // the device stands in mall 1 at start
		// mall 2's initial EXIT arrives right after mall 1's ENTER; the alert is still mall 1's
		List<String> labels = geofenceEvents();
		assertEquals(Arrays.asList("Harbour Point Mall", "FEATURED_ALERT_SENT"), labels.subList(events, labels.size()));
		// a club member, who has rewards at this mall too, gets no alert until turning featured alerts on
		signUp(home, "member" + System.nanoTime() + "@mail.example", "secret1", "M1001", "club1001");
		reenterMall();
		finishBackgroundWork();
		assertEquals(1, notifications().size());
		setPreference(home, SUser.Preference.FEATURED_ALERT, SUser.PreferenceStatus.ENABLE);
		reenterMall();
		waitFor(() -> notifications().size() == 2 && alertsSent() == sent + 2);
		reenterMall();
		waitFor(() -> notifications().size() == 3 && alertsSent() == sent + 3);
		// the fourth entry today goes past the daily cap of three
		reenterMall();
		finishBackgroundWork();
		assertEquals(3, notifications().size());
		assertEquals(sent + 3, alertsSent());
		for (Notification n : notifications()) {
			assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(" at "));
		}
	}

	/** Steps out of the mall's fence and back, staying inside the fence around the device, so the fences stay as they are. */
	private void reenterMall() {
		LocationServices.deliverLocation(app, location(10.7800, 106.7010));
		LocationServices.deliverLocation(app, location(LATITUDE, LONGITUDE));
	}

	@Test
	public void beaconRegionEntryRunsItsConfiguredAction() throws Exception {
		startApp();
		Robolectric.buildService(SBeaconService.class, startedService(SBeaconService.class)).create().startCommand(0, 1);
		// the configs come from the backend; the regions go to the app's IBeaconService, whose scan finds the atrium beacon
		IBeaconService scanner = Robolectric.buildService(IBeaconService.class).create().get();
		waitFor(() -> {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				if (i.getComponent().getClassName().equals(IBeaconService.class.getName())) {
					scanner.onStartCommand(i, 0, 0);
				}
			}
			return IBeaconService.reportRegionState("harbour-atrium", true);
		});
		Notification n = waitForNotification("Live jazz weekend");
		assertEquals("ec", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type"));
	}

	private void gcm(Intent intent) {
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private Intent startedService(Class<?> service) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int notificationsWith(String text) {
		int count = 0;
		for (Notification n : notifications()) {
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				count++;
			}
		}
		return count;
	}

	private Notification waitForNotification(String text) throws Exception {
		waitFor(() -> notificationsWith(text) > 0);
		for (Notification n : notifications()) {
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return n;
			}
		}
		return null;
	}

	private static boolean requestedSince(int seen, String request) {
		List<String> r = BackendServer.getRequests();
		return r.subList(seen, r.size()).contains(request);
	}

	/** The labels of the GEOFENCE events that reached analytics, oldest first. */
	private List<String> geofenceEvents() {
		List<String> labels = new ArrayList<String>();
		for (Map<String, String> hit : GoogleAnalytics.getInstance(app).newTracker(app.getString(R.string.ga_trackingId)).getHits()) {
			if ("GEOFENCE".equals(hit.get("category"))) {
				labels.add(hit.get("label"));
			}
		}
		return labels;
	}

	private static int alertsSent() {
		int count = 0;
		for (JsonObject a : BackendServer.getTrackedActivities()) {
			if (a.has("actionType") && "ALERT_SENT".equals(a.get("actionType").getAsString())) {
				count++;
			}
		}
		return count;
	}

	private static Location location(double latitude, double longitude) {
		Location l = new Location("fused");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static void createCoupon(Context c, int campaignId) throws Exception {
		SRequest.Response[] result = new SRequest.Response[1];
		SClientManager.getInstance().requestCreateCouponSynchronously(c, campaignId, null, listener(result));
		waitFor(() -> result[0] != null);
		assertTrue(result[0].success);
	}

	private static void setPreference(Context c, SUser.Preference p, SUser.PreferenceStatus s) throws Exception {
		HashMap<SUser.Preference, SUser.PreferenceStatus> m = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
		m.put(p, s);
		ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> l = new ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>>();
		l.add(m);
		SRequest.Response[] result = new SRequest.Response[1];
		SClientManager.getInstance().requestUpdateUserPreference(c, l, listener(result));
		waitFor(() -> result[0] != null);
		assertEquals(s == SUser.PreferenceStatus.ENABLE, SClientManager.getInstance().isPreferenceEnable(c, p));
	}

	private static SRequest.AsyncTaskListner listener(SRequest.Response[] result) {
		return new SRequest.AsyncTaskListner() {
			public void onStartRequest() {
			}

			public void onCompleteRequest(SRequest.Response response) {
				result[0] = response;
			}
		};
	}
}
