/*
 * Receives Google Cloud Messaging callbacks: registration and unregistration go to the shared
 * client manager, and each incoming push is first checked against locally known campaigns, then
 * shown as a notification if it carries a message. When a push names a campaign or event campaign
 * that the client manager cannot find by id, a new thread asks the client manager to refresh that
 * list, and the notification is posted without waiting for it.
 */
package com.mimelor.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;

public class SGCMIntentService extends GCMBaseIntentService {
    public static String TAG = "SGCMIntentService";
    public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public SGCMIntentService() {
        super(SENDER_ID);
    }

    public SGCMIntentService(String senderId) {
        super(senderId + "," + SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        // Hand the new registration id to the client manager
        Log.i(TAG, "Device registered: regId = " + regId);
        SClientManager.getInstance().registerGCM(context, regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "new message= ");
        // Pushes without extras are dropped, so neither the campaign check nor the notification
        // runs.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        verifyAndUpdateContents(context, extras);
        String message = extras.getString("message");
        String title = extras.getString("title");
        // A push with no "message" shows nothing but can still start a refresh; the title may be
        // null.
        if (message != null) {
            DeviceUtility.showNotification(context, title, message, extras, true, true);
        }
    }


    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.i(TAG, "unregistered = " + regId);
        SClientManager.getInstance().unRegisterGCM(context);

    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }


    // Refreshes campaigns in the background when the pushed id is not known locally
    private void verifyAndUpdateContents(Context context, Bundle extras) {
        try {
            String type = extras.getString("type");
            String idstr = extras.getString("id");
            // A missing or non-numeric "id" makes parseInt throw, and the empty catch below ends
            // the check with no refresh.
            Integer id = Integer.parseInt(idstr);
            // "ec" selects event campaigns and "c" plain campaigns; any other type does nothing.
            // For example, type "c" with id "42" and no stored campaign 42 refreshes campaigns.
            if (type != null && id != null && type.equals("ec")) {
                if (SClientManager.getInstance().getEventCampaignById(context, id) == null) {
                    updateEventCampaigns(context);
                }
            } else if (type != null && id != null && type.equals("c")) {
                if (SClientManager.getInstance().getCampaignById(context, id) == null) {
                    updateCampaigns(context);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void updateCampaigns(final Context context) {
        Log.d(TAG, "Updating campaigns");
        try {
            // The synchronous update runs off the callback thread so onMessage can go on to the
            // notification.
            Thread mC = new Thread(new Runnable() {
                @Override
                public void run() {
                    SClientManager.getInstance().updateCampaignsSynchronusly(context);
                }
            });
            mC.start();
        } catch (Exception exception) {

        }
    }

    private void updateEventCampaigns(final Context context) {
        Log.d(TAG, "Updating eventcampaigns");
        try {
            Thread mC = new Thread(new Runnable() {
                @Override
                public void run() {
                    SClientManager.getInstance().updateEventCampaignsSynchronusly(context);

                }
            });
            mC.start();
        } catch (Exception exception) {
        }

    }
}
