// Stand-in for the GCM client library's GCMRegistrar: a local push service that issues a
// registration id on this device and delivers it to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Makes a random UUID the registration id and keeps it in shared preferences, without contacting
 * GCM servers.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	/**
	 * Accepts any device; the library throws when GCM is unsupported.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_REG_ID, regId).commit();
		startService(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_REG_ID)
				.commit();
		startService(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
	}

	static void startService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
