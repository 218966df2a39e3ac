/*
 * Messages go to logcat only, and getInstance needs no Firebase setup, unlike the library.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, a crash-report service that needs a Firebase project: the
 * log lines and recorded exceptions go to the Android log instead of a crash-report server.
 */
public class FirebaseCrashlytics {
    static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded", throwable);
    }
}
