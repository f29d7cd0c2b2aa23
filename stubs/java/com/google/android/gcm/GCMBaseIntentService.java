// Stand-in for the GCM client library's GCMBaseIntentService: dispatches registration and push
// intents to the callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Routes registration and message intents to the callbacks; unlike the GCM library, it takes no
 * wake lock and never retries errors.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("registration_id"))
				onRegistered(context, intent.getStringExtra("registration_id"));
			else if (intent.hasExtra("unregistered"))
				onUnregistered(context, intent.getStringExtra("unregistered"));
			else
				onError(context, intent.getStringExtra("error"));
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
