/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

import android.util.Log;

/** The SDK's log, written to android.util.Log. */
public class Logger {
    private static final String TAG = "Lordavia";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
