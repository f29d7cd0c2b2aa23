// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: keeps an active session and
// hands activity results to it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Keeps one active Session for the activity; unlike the SDK helper, it ignores both callbacks and
 * its other lifecycle methods do nothing.
 */
public class UiLifecycleHelper {

	private Activity mActivity;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(mActivity));
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback callback) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(mActivity, requestCode, resultCode, data);
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
