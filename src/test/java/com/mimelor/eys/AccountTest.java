/*
 * Robolectric tests that drive the account screens through their views, from sign-up and sign-in
 * to profile, photo, follow and settings, and check the dialogs shown and the user record
 * BackendServer holds afterwards. Each test begins with startApp and makes its own user whose
 * email is made unique with System.nanoTime. The helpers at the bottom wrap the common steps:
 * typing into fields, waiting for a dialog and pressing OK, opening the right menu, finding
 * fragments, and handing a started activity's result back to its starter. Dialogs that appear at
 * once on a click are read with ShadowDialog.getLatestDialog, while those after a server round
 * trip go through waitDialog, which needs a dialog newer than the one latest when it is called.
 */
package com.mimelor.eys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mimelor.SClientManager;
import com.mimelor.eys.fragments.EditProfileFragment;
import com.mimelor.eys.fragments.SettingsFragment;
import com.mimelor.eys.fragments.SigninFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Sign up, sign in, password reset, sign out, profile, settings and follow, driven from the start. */
public class AccountTest extends AppTest {

	@Test
	public void signUpThenSignIn() throws Exception {
		MimelorHomeActivity home = startApp();
		// The first launch opens the sign-in screen; its Sign up shows the terms, Agree the form.
		MimelorFragmentActivity signIn = open(shadowOf(home).getNextStartedActivity());
		signIn.findViewById(R.id.signupBtn).performClick();
		MimelorFragmentActivity terms = open(shadowOf(signIn).getNextStartedActivity());
		// The terms page must load from the test server's base URL.
		assertEquals(BackendServer.BASE + "pages/terms.html",
				shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		terms.findViewById(R.id.actionbar_right_menu_tv).performClick();
		MimelorFragmentActivity signUp = open(shadowOf(terms).getNextStartedActivity());
		String email = "ann" + System.nanoTime() + "@mail.example";
		fillSignUp(signUp, email, "secret1", "secret1", "Ann", "Lee", "0123456789");
		signUp.findViewById(R.id.btnSignUpSubmit).performClick();
		// The sign-up request goes to the server, so this dialog is awaited; the stored record
		// then shows the names and phone from the form.
		assertEquals("Create an account to collect coupons and rewards.", ok(waitDialog()));
		JsonObject user = BackendServer.getUser(email);
		assertEquals("Lee", user.get("familyName").getAsString());
		assertEquals("0123456789", user.get("phoneNo").getAsString());

		// A new home activity is built from the intent the sign-up screen starts, as the next
		// screen of the flow.
		home = Robolectric.buildActivity(MimelorHomeActivity.class, next(signUp)).setup().get();
		// The menu text is one line per row: the user's name and Sign out while signed in, only
		// Sign In otherwise.
		assertEquals("Ann Lee\nSign out\n", menuText(home));
		// Row 1 of the signed-in menu signs out.
		rightMenu(home, 1);
		assertFalse(SClientManager.getInstance().isSignedIn(home));
		assertEquals("Sign In\n", menuText(home));

		// Row 0 of the signed-out menu shows SigninFragment inside home, where the form is filled.
		rightMenu(home, 0);
		View form = find(home, SigninFragment.class).getView();
		type(form, R.id.tvSignInEmail, email);
		type(form, R.id.passwordEditText, "secret1");
		form.findViewById(R.id.signinBtn).performClick();
		assertEquals("Sign in to collect coupons and rewards.", ok(waitDialog()));
		// After sign-in, home must start a screen whose intent carries the OFFERS menu type.
		assertEquals(Constants.MenuType.OFFERS, Constants.MenuType.detachFrom(next(home), null));
		assertEquals("Ann Lee\nSign out\n", menuText(home));
	}

	@Test
	public void wrongPasswordShowsTheServersError() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "bob" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		MimelorFragmentActivity signIn = open(shadowOf(home).getNextStartedActivity());
		// A malformed address is refused on the device before any request, so its dialog is
		// already the latest one.
		type(signIn, R.id.tvSignInEmail, "bob@mail");
		type(signIn, R.id.passwordEditText, "secret1");
		signIn.findViewById(R.id.signinBtn).performClick();
		assertEquals("Please provide a valid email address.", ok((AlertDialog) ShadowDialog.getLatestDialog()));
		type(signIn, R.id.tvSignInEmail, email);
		type(signIn, R.id.passwordEditText, "wrong1");
		signIn.findViewById(R.id.signinBtn).performClick();
		// A valid address with a wrong password reaches the server, whose message is shown.
		assertEquals("The email or password is not correct.", ok(waitDialog()));
		assertFalse(SClientManager.getInstance().isSignedIn(home));
		// A failed sign-in starts no other screen.
		assertNull(shadowOf(signIn).getNextStartedActivity());
	}

	@Test
	public void facebookSignInCreatesAnFbAccount() throws Exception {
		MimelorHomeActivity home = startApp();
		MimelorFragmentActivity signIn = open(shadowOf(home).getNextStartedActivity());
		// No Facebook account: the login ends closed and nobody is signed in.
		signIn.findViewById(R.id.signinWithFacebookBtn).performClick();
		// The settle gives the Facebook login time to end before the signed-out state is checked.
		settle(100);
		assertFalse(SClientManager.getInstance().isSignedIn(home));
		assertNull(shadowOf(signIn).getNextStartedActivity());

		String email = "fay" + System.nanoTime() + "@mail.example";
		// With a test account set, the same button signs in, and the server's record shows an FB
		// account with the given names.
		com.facebook.Session.setTestAccount("4711", "Fay Bee", email, "Fay", "Bee");
		signIn.findViewById(R.id.signinWithFacebookBtn).performClick();
		assertEquals("Sign in to collect coupons and rewards.", ok(waitDialog()));
		JsonObject user = BackendServer.getUser(email);
		assertEquals("FB", user.get("accountType").getAsString());
		assertEquals("Fay", user.get("givenName").getAsString());
		assertEquals(Constants.MenuType.OFFERS, Constants.MenuType.detachFrom(next(signIn), null));
		assertEquals("Fay Bee\nSign out\n", menuText(home));
	}

	@Test
	public void resetPasswordByTheDeepLink() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "cat" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		MimelorFragmentActivity signIn = open(shadowOf(home).getNextStartedActivity());
		signIn.findViewById(R.id.forgotPasswordBtn).performClick();
		MimelorFragmentActivity forgot = open(shadowOf(signIn).getNextStartedActivity());
		type(forgot, R.id.edForgotPasswordEmail, email);
		forgot.findViewById(R.id.resetBtn).performClick();
		assertEquals("We have sent you an email with a link to reset your password.", ok(waitDialog()));
		// The forgot-password screen closes itself once the reset email has been sent.
		assertTrue(forgot.isFinishing());

		// The link carries the token from the server's last reset request and is aimed straight at
		// MimelorFragmentActivity.
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("eys://com.mimelor.eys.forgotPassword/" + BackendServer.getLastResetToken()));
		link.setClassName(home, MimelorFragmentActivity.class.getName());
		MimelorFragmentActivity reset = open(link);
		type(reset, R.id.passwordEditText, "newpass1");
		type(reset, R.id.edResetPasswordConfirm, "newpass1");
		reset.findViewById(R.id.resetBtn).performClick();
		assertEquals("Your password has been changed. Please sign in.", ok(waitDialog()));

		// The home screen opens the sign-in screen again, where the new password works.
		home = Robolectric.buildActivity(MimelorHomeActivity.class, next(reset)).setup().get();
		signIn = open(shadowOf(home).getNextStartedActivity());
		type(signIn, R.id.tvSignInEmail, email);
		type(signIn, R.id.passwordEditText, "newpass1");
		signIn.findViewById(R.id.signinBtn).performClick();
		// Only dismissed here; success is shown by the signed-in state below.
		ok(waitDialog());
		assertTrue(SClientManager.getInstance().isSignedIn(home));
	}

	@Test
	public void anExpiredSessionSignsOut() throws Exception {
		MimelorHomeActivity home = startApp();
		signUp(home, "dan" + System.nanoTime() + "@mail.example", "secret1");
		// The shared signUp helper leaves the user signed in under the name Ann Lee, whatever the
		// email.
		assertEquals("Ann Lee\nSign out\n", menuText(home));
		BackendServer.expireSessions();
		// The next start syncs the user's follows and coupons; the server answers 108.
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Sign-out and the splash screen finishing are awaited as two separate conditions.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !SClientManager.getInstance().isSignedIn(splash);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return splash.isFinishing();
			}
		});
		assertEquals("Sign In\n", menuText(home)); // the menu already open drops the signed-out user
		// The home screen the splash screen starts also shows the signed-out menu.
		home = Robolectric.buildActivity(MimelorHomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		assertEquals("Sign In\n", menuText(home));
	}

	@Test
	public void profileChangeReachesTheServer() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "eve" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		// openEditProfile returns once the form is filled from the server, so the stored phone
		// number can be read.
		final View form = openEditProfile(home);
		assertEquals("0123456789", ((TextView) form.findViewById(R.id.edEditProfileMobile)).getText().toString());
		type(form, R.id.firstNameEditText, "Eva");
		type(form, R.id.edEditProfileMobile, "0987654321");
		type(form, R.id.edEditProfilePassword, "pass22");
		type(form, R.id.edEditProfileConfrimPassword, "pass22");
		form.findViewById(R.id.edEditProfileGender).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.edEditProfileDOB).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 4 is May and the server must keep 1990-05-07.
		picker.updateDate(1990, 4, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals("Male", ((TextView) form.findViewById(R.id.edEditProfileGender)).getText().toString());
		((CheckBox) form.findViewById(R.id.chkSignUpAgreeReceiveInfo)).setChecked(false);
		form.findViewById(R.id.btnEditProfileSubmit).performClick();
		assertEquals("Your profile has been updated.", ok(waitDialog()));
		JsonObject user = BackendServer.getUser(email);
		assertEquals("Eva", user.get("givenName").getAsString());
		assertEquals("0987654321", user.get("phoneNo").getAsString());
		assertEquals("MALE", user.get("gender").getAsString());
		assertTrue(user.get("dob").getAsString().startsWith("1990-05-07"));
		assertEquals("pass22", user.get("password").getAsString());
		assertEquals("DISABLE", user.getAsJsonArray("preferences").get(0).getAsJsonObject()
				.get("CLIENT_NOTIFICATION").getAsString());
		// After saving, home must start a screen carrying the FEATURED menu type.
		assertEquals(Constants.MenuType.FEATURED, Constants.MenuType.detachFrom(next(home), null));
	}

	@Test
	public void profilePhotoFromGalleryAndCameraIsCroppedAndUploaded() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "fin" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		View form = openEditProfile(home);

		form.findViewById(R.id.editProfilePictureButton).performClick();
		// Item 0 of the photo dialog is the gallery, which starts an ACTION_PICK request for a
		// result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(home.getCacheDir(), "photo.png");
		writePhoto(photo, 300, 200);
		// The pick answers with a file URI to a 300x200 image; the upload must be a square of the
		// shorter side, 200 px.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals("Your photo has been saved.", ok(waitDialog()));
		assertSquareUpload(email, 200);

		// A device with a camera app: the photo goes to the album folder on external storage.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Below API 30 the framework hands file: outputs to the media scanner, which Robolectric lacks.
		home.getApplicationInfo().targetSdkVersion = 30;
		form.findViewById(R.id.editProfilePictureButton).performClick();
		// Item 1 is the camera, which needs the feature, the resolving app and the mounted storage
		// set up above.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
		// The photo is written to the file named in EXTRA_OUTPUT, where the camera would have put
		// it.
		File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				home.getString(R.string.album_name)), out.getParentFile());
		writePhoto(out, 150, 250);
		// The result carries no data, so the photo comes from the named file; 150x250 must give a
		// 150 px square.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		ok(waitDialog());
		assertSquareUpload(email, 150);
	}

	@Test
	public void followAfterSignInThenUnfollowInSettings() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "gus" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		// Signed out so that following from the offer detail asks for sign-in first.
		SClientManager.getInstance().signOut(home);
		final ListView offers = (ListView) home.findViewById(R.id.offerListingListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for at least one offer row beyond the header views.
				return offers.getAdapter() != null && offers.getAdapter().getCount() > offers.getHeaderViewsCount();
			}
		});
		// The first offer row comes right after the header views.
		offers.performItemClick(null, offers.getHeaderViewsCount(), 0);
		final MimelorFragmentActivity detail = open(shadowOf(home).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(detail.getWindow().getDecorView()).contains("Second coffee free");
			}
		});
		// Follow needs a signed-in user: sign in, and the follow goes on.
		detail.findViewById(R.id.followButton).performClick();
		// Taken right after the follow click, since getNextStartedActivity hands each started
		// intent out once.
		StartedForResult request = new StartedForResult(detail);
		final MimelorFragmentActivity signIn = open(request.intent);
		type(signIn, R.id.tvSignInEmail, email);
		type(signIn, R.id.passwordEditText, "secret1");
		signIn.findViewById(R.id.signinBtn).performClick();
		ok(waitDialog());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signIn.isFinishing();
			}
		});
		// The sign-in screen's result is passed to the detail screen by hand, after which it opens
		// the follow screen.
		request.deliver(signIn);
		final MimelorFragmentActivity follow = open(shadowOf(detail).getNextStartedActivity());
		final ViewGroup rows = (ViewGroup) follow.findViewById(R.id.followContainer);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 3;
			}
		});
		assertEquals("Bean Street Coffee\nBean Street Coffee\n", text(rows));
		// Children 1 and 2 are clicked to pick both entries, which the server must then list as
		// two follows.
		rows.getChildAt(1).performClick();
		rows.getChildAt(2).performClick();
		// The right action bar item saves the follows and closes the screen.
		follow.findViewById(R.id.actionbar_right_menu_tv).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return follow.isFinishing();
			}
		});
		assertEquals(2, BackendServer.getUser(email).getAsJsonArray("followList").size());

		// Settings is opened through the menu handler directly, with no menu row clicked.
		home.onClickMenu(Constants.MenuType.SETTINGS, null);
		final View settings = waitSettings(home);
		final ViewGroup followed = (ViewGroup) settings.findViewById(R.id.followContainer);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return followed.getChildCount() == 2;
			}
		});
		// Clicking a followed row removes it at once, here and at the server.
		followed.getChildAt(0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return followed.getChildCount() == 1;
			}
		});
		assertEquals(1, BackendServer.getUser(email).getAsJsonArray("followList").size());
		// Unfollow all empties the list, after which the empty-state text shows.
		settings.findViewById(R.id.unFollowAllBtn).performClick();
		final TextView none = (TextView) settings.findViewById(R.id.descTextView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return none.isShown();
			}
		});
		assertEquals("You are not following anything yet.", none.getText().toString());
		assertEquals(0, BackendServer.getUser(email).getAsJsonArray("followList").size());
	}

	@Test
	public void settingsCheckboxesReachTheServer() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "hal" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		home.onClickMenu(Constants.MenuType.SETTINGS, null);
		View settings = waitSettings(home);
		// Each box is clicked once and saved at once with its own dialog.
		int[] boxes = {R.id.checkBoxGeneralAlerts, R.id.checkBoxEmailNotification, R.id.checkBoxFeatureAlerts,
				R.id.checkBoxCouponExpiryAlerts};
		for (int box : boxes) {
			settings.findViewById(box).performClick();
			assertEquals("Your settings have been saved.", ok(waitDialog()));
		}
		JsonObject prefs = BackendServer.getUser(email).getAsJsonArray("preferences").get(0).getAsJsonObject();
		// After one click each, email notification ends DISABLE and the others ENABLE.
		assertEquals("ENABLE", prefs.get("GENERAL_ALERT").getAsString());
		assertEquals("DISABLE", prefs.get("CLIENT_NOTIFICATION").getAsString());
		assertEquals("ENABLE", prefs.get("FEATURED_ALERT").getAsString());
		assertEquals("ENABLE", prefs.get("COUPON_EXPIRY").getAsString());
		assertTrue(settings.findViewById(R.id.checkBoxCouponExpiryAlerts).isSelected());
		assertFalse(settings.findViewById(R.id.checkBoxEmailNotification).isSelected());
	}

	@Test
	public void signUpFormRefusesBadInput() throws Exception {
		MimelorHomeActivity home = startApp();
		MimelorFragmentActivity signIn = open(shadowOf(home).getNextStartedActivity());
		signIn.findViewById(R.id.signupBtn).performClick();
		MimelorFragmentActivity terms = open(shadowOf(signIn).getNextStartedActivity());
		terms.findViewById(R.id.actionbar_right_menu_tv).performClick();
		MimelorFragmentActivity form = open(shadowOf(terms).getNextStartedActivity());
		String email = "ivy" + System.nanoTime() + "@mail.example";
		// Each case is email, password, confirm, first name, last name, mobile and the expected
		// message; the last two show that a plus sign and seven digits both fail the phone check.
		String[][] cases = {
				{"", "", "", "", "", "", "Please complete all mandatory fields."},
				{email, "secret1", "secret1", "", "Lee", "0123456789", "Please provide first name."},
				{"ivy@mail", "secret1", "secret1", "Ivy", "Lee", "0123456789", "Please provide a valid email address."},
				{email, "abc", "abc", "Ivy", "Lee", "0123456789", "Please provide a valid password."},
				{email, "secret1", "secret2", "Ivy", "Lee", "0123456789", "The passwords do not match."},
				{email, "secret1", "secret1", "Ivy", "Lee", "", "Please provide phone number."},
				{email, "secret1", "secret1", "Ivy", "Lee", "+84123456", "Please enter a valid phone number (at least 8 digits)."},
				{email, "secret1", "secret1", "Ivy", "Lee", "1234567", "Please enter a valid phone number (at least 8 digits)."}};
		for (String[] c : cases) {
			fillSignUp(form, c[0], c[1], c[2], c[3], c[4], c[5]);
			form.findViewById(R.id.btnSignUpSubmit).performClick();
			// Each refusal happens on the device, so the latest dialog is read without waiting.
			assertEquals(c[6], ok((AlertDialog) ShadowDialog.getLatestDialog()));
		}
		// A club member must give the club account.
		fillSignUp(form, email, "secret1", "secret1", "Ivy", "Lee", "0123456789");
		((CheckBox) form.findViewById(R.id.chkSignUpMember)).setChecked(true);
		form.findViewById(R.id.btnSignUpSubmit).performClick();
		assertEquals("Please enter club account ID.", ok((AlertDialog) ShadowDialog.getLatestDialog()));
		// No user for this email and nobody signed in shows that none of the refused forms reached
		// the server.
		settle(100);
		assertNull(BackendServer.getUser(email));
		assertFalse(SClientManager.getInstance().isSignedIn(home));
	}

	@Test
	public void profileLinksAClubAccount() throws Exception {
		MimelorHomeActivity home = startApp();
		String email = "jo" + System.nanoTime() + "@mail.example";
		signUp(home, email, "secret1");
		View form = openEditProfile(home);
		((CheckBox) form.findViewById(R.id.chkEditProfileMember)).setChecked(true);
		// A club ID with the wrong club password is refused by the server and no membership is
		// stored.
		type(form, R.id.edEditProfileClubId, "M1002");
		type(form, R.id.edEditProfileClubPassword, "wrong");
		form.findViewById(R.id.btnEditProfileSubmit).performClick();
		assertEquals("The membership number or password is not correct.", ok(waitDialog()));
		assertNull(BackendServer.getUser(email).get("membership"));
		// With the right password the club ID becomes the access of the first membership entry.
		type(form, R.id.edEditProfileClubPassword, "club1002");
		form.findViewById(R.id.btnEditProfileSubmit).performClick();
		assertEquals("Your profile has been updated.", ok(waitDialog()));
		assertEquals("M1002", BackendServer.getUser(email).getAsJsonArray("membership").get(0).getAsJsonObject()
				.get("access").getAsString());
	}

	/** A screen started for a result, and the way back to its starter. */
	private static class StartedForResult {
		final Activity starter;
		final Intent intent;

		StartedForResult(Activity starter) {
			this.starter = starter;
			// Must be built right after the click that starts the activity, since
			// getNextStartedActivity hands each intent out once.
			this.intent = shadowOf(starter).getNextStartedActivity();
		}

		void deliver(Activity started) {
			shadowOf(starter).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
			// Idles the main looper so the starter handles the result before the test looks at
			// what it starts.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	/** The next activity this one starts, once it has. */
	private static Intent next(final Activity a) throws Exception {
		// A one-element array lets the anonymous Callable keep the intent it found.
		final Intent[] i = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll takes one started intent, so the first non-null one is stored instead
				// of fetched again.
				return (i[0] = shadowOf(a).getNextStartedActivity()) != null;
			}
		});
		return i[0];
	}

	private static void type(Activity a, int id, String s) {
		type(a.getWindow().getDecorView(), id, s);
	}

	private static void type(View v, int id, String s) {
		((TextView) v.findViewById(id)).setText(s);
	}

	private static void fillSignUp(Activity a, String email, String password, String confirm, String first, String last,
			String mobile) {
		type(a, R.id.edSignUpEmail, email);
		type(a, R.id.edSignUpPassword, password);
		type(a, R.id.edSignUpConfirmPassword, confirm);
		type(a, R.id.edSignUpFirstName, first);
		type(a, R.id.edSignUpLastName, last);
		type(a, R.id.edSignUpMobile, mobile);
	}

	/** Waits for a dialog newer than the one showing now. */
	private static AlertDialog waitDialog() throws Exception {
		// The dialog latest when waiting starts, so one already showing is not taken for the
		// answer.
		final Dialog before = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The new dialog must also be showing, not just created.
				return d != null && d != before && d.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses OK on an alert and returns its message. */
	private static String ok(AlertDialog d) throws Exception {
		// The message is read before OK is pressed, so the caller gets it after the dialog is
		// gone.
		String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(20);
		return message;
	}

	/** Opens the right menu and clicks a row. */
	private static void rightMenu(MimelorHomeActivity home, int row) throws Exception {
		// The menu button is clicked only while the secondary menu is closed.
		if (!home.getSlidingMenu().isSecondaryMenuShowing()) {
			home.findViewById(R.id.actionbar_right_menu_btn).performClick();
			settle(50);
		}
		((ListView) home.findViewById(R.id.rightMenuListView)).performItemClick(null, row, row);
		settle(100);
	}

	/** What the right menu shows when opened. */
	private static String menuText(MimelorHomeActivity home) throws Exception {
		if (!home.getSlidingMenu().isSecondaryMenuShowing()) {
			home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		}
		// Settles even when the menu was already open, so pending menu changes show before the
		// text is read.
		settle(50);
		return text(home.findViewById(R.id.rightMenuListView));
	}

	private static View openEditProfile(MimelorHomeActivity home) throws Exception {
		rightMenu(home, 0);
		final View form = find(home, EditProfileFragment.class).getView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The profile has loaded once the first name field is not empty.
				return ((TextView) form.findViewById(R.id.firstNameEditText)).length() > 0;
			}
		});
		return form;
	}

	private static View waitSettings(MimelorHomeActivity home) throws Exception {
		final View settings = find(home, SettingsFragment.class).getView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Settings has loaded when the empty-state text shows or at least one followed row
				// exists.
				return settings.findViewById(R.id.descTextView).isShown()
						|| ((ViewGroup) settings.findViewById(R.id.followContainer)).getChildCount() > 0;
			}
		});
		return settings;
	}

	/**
	 * The first fragment of the given class among the activity's support fragments, or null when
	 * none matches.
	 */
	private static <T extends Fragment> T find(android.support.v4.app.FragmentActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		return null;
	}

	private static void writePhoto(File f, int width, int height) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// A blank ARGB_8888 bitmap of the given size, saved as PNG; only its size matters to the
		// checks.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The user's picture at the server is the photo cut to a centred square of this side. */
	private static void assertSquareUpload(String email, int side) throws Exception {
		// Reads the image from the URL in the user record's image field.
		BufferedImage image = ImageIO.read(new URL(BackendServer.getUser(email).get("image").getAsString()));
		assertEquals(side, image.getWidth());
		assertEquals(side, image.getHeight());
	}
}
