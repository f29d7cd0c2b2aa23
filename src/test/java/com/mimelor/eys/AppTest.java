package com.mimelor.eys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.model.SUser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Starts the backend replacement and drives the app from its launcher, as a user would. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/** Loads the backend replacement (and the Gson its hooks answer in) once for the JVM, outside every Robolectric sandbox. */
	public static class Runner extends RobolectricTestRunner {

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("backend.").doNotAcquirePackage("com.google.gson.").build();
		}
	}

	/** Where the device is: beside Harbour Point Mall (location 1 of the backend's data). */
	public static final double LATITUDE = 10.7770, LONGITUDE = 106.7010;

	@BeforeClass
	public static void startBackend() {
		BackendServer.start();
	}

	/**
	 * Each test gets a new application, so the singletons forget the previous one's handlers,
	 * fixes and fences, and the device stands beside the first mall.
	 */
	@Before
	public void resetApp() throws Exception {
		for (Class<?> c = SClientManager.class; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(SClientManager.getInstance(), null);
				}
			}
		}
		// A new broadcast manager, so no receiver of an earlier test's screens hears this test.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Bound now to this test's database, so a sync thread a previous test left running can
		// not bind it to that test's files.
		SClientManager.getInstance().isSignedIn(RuntimeEnvironment.getApplication());
		((List<?>) field(LocationServices.FusedLocationApi, "mUpdates")).clear();
		((Map<?, ?>) field(LocationServices.GeofencingApi, "mFences")).clear();
		Location here = new Location("fused");
		here.setLatitude(LATITUDE);
		here.setLongitude(LONGITUDE);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		Field delivered = LocationServices.FusedLocationApi.getClass().getDeclaredField("mDelivered");
		delivered.setAccessible(true);
		delivered.set(LocationServices.FusedLocationApi, here);
		com.facebook.Session.setActiveSession(null);
		com.facebook.Session.setTestAccount(null, null, null, null, null);
	}

	/** Takes the test's screens off the window once its work is done, so no frame of the next test lays them out. */
	@After
	public void closeWindows() throws Exception {
		finishBackgroundWork();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			windows.removeView(windows.getRootView(name), true);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's background work (sync threads, content tasks, image loads) end within the test that began
	 * it, so nothing it posts reaches the next test.
	 */
	protected void finishBackgroundWork() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (appCodeRunsInBackground() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean appCodeRunsInBackground() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (t.getKey() != Thread.currentThread() && (frame.getClassName().startsWith("com.mimelor.")
						|| frame.getClassName().startsWith("com.nostra13."))) {
					return true;
				}
			}
		}
		return false;
	}

	protected static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs the main looper while background work goes on, until done answers true. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work that nothing waits on finish. */
	protected static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the splash screen and follows it to the home screen. */
	protected MimelorHomeActivity startApp() throws Exception {
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		MimelorHomeActivity home = Robolectric.buildActivity(MimelorHomeActivity.class, next).setup().get();
		settle(500);
		return home;
	}

	/** Opens a secondary screen from the intent that started it. */
	protected static MimelorFragmentActivity open(Intent intent) throws Exception {
		MimelorFragmentActivity a = Robolectric.buildActivity(MimelorFragmentActivity.class, intent).setup().get();
		settle(300);
		return a;
	}

	protected static void waitForText(final Activity a, final String shown) throws Exception {
		waitFor(() -> text(a.getWindow().getDecorView()).contains(shown));
	}

	/** The alert showing now, once one shows. */
	protected static AlertDialog dialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Creates an email account at the backend and signs it in, as the sign-up screen does. */
	protected static void signUp(Context c, String email, String password) throws Exception {
		signUp(c, email, password, null, null);
	}

	/** The same, linking the club card when one is given. */
	protected static void signUp(Context c, String email, String password, String member, String memberPassword) throws Exception {
		final SRequest.Response[] result = new SRequest.Response[1];
		SClientManager.getInstance().requestCreateUserAndSignIn(c, email, password, SUser.AccountType.EMAIL,
				"Ann", "Lee", SUser.Gender.FEMALE, null, "0123456789", member, memberPassword, true,
				new SRequest.AsyncTaskListner() {
					public void onStartRequest() {
					}

					public void onCompleteRequest(SRequest.Response response) {
						result[0] = response;
					}
				});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		assertTrue(SClientManager.getInstance().isSignedIn(c));
		assertEquals(member != null, SClientManager.getInstance().isMemeber(c));
	}

	/** Clicks the list's row whose text holds the label, as a tap on it does. */
	protected static void clickRow(ListView list, String label) throws Exception {
		settle(100);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list.getAdapter().getView(i, null, list)).contains(label)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				settle(300);
				return;
			}
		}
		throw new AssertionError("no row " + label + " in " + text(list));
	}

	/** Taps the middle of the view as a finger does: the touch goes to its window, so whatever lies on top there takes it. */
	protected static void tap(View v) throws Exception {
		// A person waits until no loading overlay covers the window.
		waitFor(() -> !showsLoading(v.getRootView()));
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
			v.getRootView().dispatchTouchEvent(e);
			e.recycle();
		}
		settle(300);
	}

	private static boolean showsLoading(View v) {
		if (v instanceof MimelorViewFactory.LoadingView && v.isShown()) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsLoading(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	/** Taps the row of the list that shows the label, where it stands on the screen. */
	protected static void tapRow(ListView list, String label) throws Exception {
		settle(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(label)) {
				tap(list.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no row " + label + " shown in " + text(list));
	}

	/** All the text a view shows, its children's included, one line per text. */
	protected static String text(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
