/*
 * Stand-in for Firebase Crashlytics (a remote service that can't be had here): it writes to the
 * log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }

    /**
     * Only logs; Crashlytics would report this as non-fatal.
     */
    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
