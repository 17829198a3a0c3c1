/*
 * Stand-in for Firebase Analytics (a remote service that can't be had here): it writes to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Only logs; Firebase itself persists this setting.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i("FirebaseAnalytics", "Analytics collection enabled: " + enabled);
    }
}
