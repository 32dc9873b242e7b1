/*
 * Wraps android.util.Log under one tag. The log methods print only while debug is set, while
 * logError, logInfo and logWarning always print. The two-argument form joins tag and message, so
 * log("init", "ok") prints "init: ok" under the SDK's tag.
 */
package app.screenshot;

import android.util.Log;

/** The SDK's log: the debug lines only while the server's DEBUG setting is on. */
public class Logger {
    public static final String TAG = "UserX";
    public static volatile boolean debug;

    public static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    public static void log(String tag, String message) {
        log(tag + ": " + message);
    }

    public static void log(String tag, Throwable th) {
        if (debug) {
            Log.d(TAG, tag, th);
        }
    }

    public static void logError(String tag, Throwable th) {
        Log.e(TAG, tag, th);
    }

    public static void logInfo(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }
}
