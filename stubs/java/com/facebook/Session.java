// Stand-in for the Facebook Android SDK 3.x Session: a login opens the session for the account
// set with setTestAccount, or ends closed (as a cancelled login) when none is set.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Login never leaves the app in this stub. openForRead posts to the main looper and opens the
 * session with the static test account, or ends in CLOSED_LOGIN_FAILED. The Facebook SDK instead
 * starts a login activity.
 */
public class Session {

	private static Session sActive;
	private static Map<String, Object> sAccount;

	private SessionState mState = SessionState.CREATED;
	GraphUser mUser;

	/** Sets the account a login opens (null id: none, so a login ends closed). */
	public static void setTestAccount(String id, String name, String email, String firstName,
			String lastName) {
		if (id == null) {
			sAccount = null;
			return;
		}
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("id", id);
		m.put("name", name);
		m.put("email", email);
		m.put("first_name", firstName);
		m.put("last_name", lastName);
		sAccount = m;
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public SessionState getState() {
		return mState;
	}

	public void closeAndClearTokenInformation() {
		mUser = null;
		mState = SessionState.CLOSED;
	}

	public void openForRead(final OpenRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sAccount != null) {
					mUser = new GraphUser(sAccount);
					mState = SessionState.OPENED;
				} else {
					mState = SessionState.CLOSED_LOGIN_FAILED;
				}
				if (request.mCallback != null)
					request.mCallback.call(Session.this, mState, null);
			}
		});
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		// Always false here, while the SDK handles the result of a pending login and returns true
		// for it.
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(mContext);
		}
	}

	public static class OpenRequest {
		StatusCallback mCallback;

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}
}
