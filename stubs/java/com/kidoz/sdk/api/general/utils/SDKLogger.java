// Stand-in for Kidoz's logger (an ad SDK, not served): writes to the Android log under "Kidoz".
package com.kidoz.sdk.api.general.utils;

import android.util.Log;

public final class SDKLogger {
    private static final String TAG = "Kidoz";

    public static void printInfoLog(String message) {
        Log.i(TAG, message);
    }

    public static void printWarningLog(String message) {
        Log.w(TAG, message);
    }

    public static void printErrorLog(String message) {
        Log.e(TAG, message);
    }

    public static void printErrorLog(String tag, String message) {
        Log.e(tag, message);
    }
}
