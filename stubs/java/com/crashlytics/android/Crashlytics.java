/*
 * Stand-in for the Crashlytics crash-report service, which is not served: a reported exception
 * is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported exception", throwable);
    }
}
