// Stand-in for Google Play services Status.
package com.google.android.gms.common.api;

public final class Status implements Result {

	private final int mCode;

	public Status(int statusCode) {
		mCode = statusCode;
	}

	public boolean isSuccess() {
		return mCode <= 0;
	}
}
