/*
 * Sends one tracking event (action, object type, object id) to SClientManager on a new background
 * thread. trackActionAsync builds a task and calls execute, which starts the thread and returns at
 * once. The worker skips the request when there is no network or when any of the three values is
 * null. All failures are logged on that thread and never reach the caller.
 */
package com.mimelor.eys.asynctasks;

import android.content.Context;

import com.mimelor.SClientManager;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingTask {

	private Logger LOG = LoggerFactory.getLogger(getClass());

	private final Context context;
	private final SClientManager.TrackActionType actionType;
	private final SClientManager.TrackObjectType objectType;
	private final Integer objectId;

	public TrackingTask(Context context, SClientManager.TrackActionType actionType,
			SClientManager.TrackObjectType objectType, Integer objectId) {
		this.context = context;
		this.actionType = actionType;
		this.objectType = objectType;
		this.objectId = objectId;
	}

	public static void trackActionAsync(Context context,
			SClientManager.TrackActionType actionType, SClientManager.TrackObjectType objectType,
			Integer objectId) {
		// The logger is named after the caller's context class, so context must be non-null here.
		Logger LOG = LoggerFactory.getLogger(context.getClass());
		LOG.info("init trackAction Async with actionType: " + actionType
				+ ", objectType: " + objectType + ",objectId: " + objectId);
		TrackingTask trackingTask = new TrackingTask(context, actionType,
				objectType, objectId);
		trackingTask.execute();
	}

	public void execute() {
		// Each call starts a fresh thread with no pool, so calling execute twice sends the event
		// twice.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// All three values must be non-null and a network must be available; otherwise
					// the request is skipped and only a warning is logged.
					if (Utils.isNetworkAvailable(context) == false
							|| actionType == null || objectType == null
							|| objectId == null) {
						LOG.warn("Network unAvailable or object null");
					} else {
						// perform the request
						SClientManager.getInstance().requestTrackActivity(
								context, actionType, objectType, objectId);
					}
				} catch (NoInternetConnectionException e) {
					// Both catch branches only log, so the caller gets no result or error signal
					// from the request.
					Utils.printException(e, LOG);
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		});
		thread.start();

	}
}
