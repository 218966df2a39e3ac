package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (FirebaseCrashlytics), which no registry here serves, under
 * the name the app's code calls: a() is the instance, c(String) logs a line and d(Throwable)
 * records an exception, both to the Android log instead of a crash-report server.
 */
public class a_2 {
    static final String TAG = "Crashlytics";
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public void c(String message) {
        Log.i(TAG, message);
    }

    public void d(Throwable throwable) {
        Log.e(TAG, "recorded", throwable);
    }
}
