// Stand-in for Firebase Crash Reporting (com.google.firebase.crash.FirebaseCrash), which no registry here
// serves and which is not rebuilt: the two calls the app makes, written to logcat instead of a report service.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "Reported", throwable);
    }
}
