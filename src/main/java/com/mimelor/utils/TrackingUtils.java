package com.mimelor.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.mimelor.SClientManager;

/**
 * Google Analytics screen and exception hits, sent through SClientManager's tracker.
 */
public class TrackingUtils {

    public static void trackViewName(Activity activity, String viewName) {
        SClientManager.getInstance().requestTrackGoogleAnalyticsHit(activity, viewName,
                new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reports the activity as a screen named after its class.
     */
    public static void trackActivityStart(Activity activity) {
        trackViewName(activity, activity.getClass().getSimpleName());
    }

    /**
     * Nothing is sent when an activity stops.
     */
    public static void trackActivityStop(Activity activity) {
    }

    public static void trackException(Context context, Exception e) {
        SClientManager.getInstance().requestTrackGoogleAnalyticsHit(context, null,
                new HitBuilders.ExceptionBuilder().setDescription(e.toString()).setFatal(false).build());
    }
}
