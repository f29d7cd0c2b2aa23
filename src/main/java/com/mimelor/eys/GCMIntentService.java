/*
 * Receives push-messaging callbacks by delegating each one to the shared base service and logging
 * it. Incoming messages are wrapped so that any exception thrown while the base class handles them
 * is reported through tracking instead of escaping the callback.
 */
package com.mimelor.eys;

import android.content.Context;
import android.content.Intent;

import com.mimelor.services.SGCMIntentService;
import com.mimelor.utils.TrackingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMIntentService extends SGCMIntentService {

	private Logger LOG = LoggerFactory.getLogger(getClass());
	
	@Override
	protected void onRegistered (Context context, String registrationId){
		super.onRegistered(context, registrationId);
		
		LOG.info("onRegistered");
	}
	
	@Override
	protected void onMessage(Context context, Intent intent){

		LOG.info("on Message");
		// An exception from the base handler is caught and sent to the tracker, so one bad message
		// does not stop the service.
		try{
			super.onMessage(context, intent);
		}catch(Exception e){
			TrackingUtils.trackException(context, e);
		}
	}
	@Override
	protected void onUnregistered (Context context, String registrationId){
		super.onUnregistered(context, registrationId);
		LOG.info("on Unregistered");
	}
		
	@Override
	protected void onError (Context context, String errorId){
		// The error id is logged after the base class has handled it, so it shows in the warning
		// log.
		super.onError(context, errorId);
		LOG.warn("OnError withID: "+errorId);
	}
}
