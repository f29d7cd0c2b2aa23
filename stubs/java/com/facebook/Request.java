// Stand-in for the Facebook Android SDK 3.x Request: a /me request answers the account of an
// opened session (or null) to the callback on the UI thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private Session mSession;
	private GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = mSession != null && mSession.isOpened() ? mSession.mUser : null;
				if (mCallback != null)
					mCallback.onCompleted(user, new Response(user));
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
