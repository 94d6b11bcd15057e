/*
 * Wraps FirebaseAnalytics so that every logged event carries an app_version parameter, free or
 * pro. The value is read from ProPreferences at the moment each event is logged. start and stop do
 * nothing and only let activities keep a lifecycle pairing.
 */
package com.dalleto.secretphotos.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalleto.secretphotos.util.prefs.ProPreferences;

public class AnalyticsHelper {

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Kept for the per-event ProPreferences lookup.
     */
    private Context context;

    public void start(Context context) {
        // nothing to do on start
    }

    public void stop(Context context) {
        // nothing to do on stop
    }


    public AnalyticsHelper(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }

    public void logEvent(String eventName) {
        Bundle params = new Bundle();

        ProPreferences proPrefs = new ProPreferences();
        boolean isProEnabled = proPrefs.isProEnabled(context);

        // The mode is read for each event rather than once, so a change such as SplashActivity's
        // pro or free switch shows up in later events.
        params.putString("app_version", !isProEnabled ? "free" : "pro");

        this.firebaseAnalytics.logEvent(eventName, params);
    }

    public void logEventWithDetails(String eventName, String eventDetails) {
        Bundle params = new Bundle();

        ProPreferences proPrefs = new ProPreferences();
        boolean isProEnabled = proPrefs.isProEnabled(context);

        params.putString("app_version", !isProEnabled ? "free" : "pro");

        // A null detail only omits event_details; the event is still logged with app_version.
        if(eventDetails != null)
            params.putString("event_details", eventDetails);

        this.firebaseAnalytics.logEvent(eventName, params);
    }
}
