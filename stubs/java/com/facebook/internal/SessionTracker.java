// Stand-in for the Facebook Android SDK 3.x internal.SessionTracker: the given session, else the
// active one.
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {

	private Session mSession;

	public SessionTracker(Context context, Session.StatusCallback callback, Session session,
			boolean startTracking) {
		mSession = session;
	}

	public Session getSession() {
		return mSession != null ? mSession : Session.getActiveSession();
	}

	public void setSession(Session session) {
		mSession = session;
	}
}
