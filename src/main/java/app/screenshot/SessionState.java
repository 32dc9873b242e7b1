/*
 * Static state the capture code shares about the screen in front. reset clears the fragment
 * manager and restarts the idle clock, so a screen change counts as an interaction.
 */
package app.screenshot;

import android.app.Activity;
import android.os.SystemClock;

/** The state of the screen in front: its fragment manager and how long its user has been idle. */
public class SessionState {
    public static Object fragmentManager;
    /** Idle time (ms) after which no more frames are captured; 0 captures all the time. */
    public static long sleepTimeout;
    /** The last touch, or the last time the screen changed (elapsed realtime). */
    public static volatile long lastInteraction;

    public static void reset() {
        fragmentManager = null;
        lastInteraction = SystemClock.elapsedRealtime();
    }

    /** No frames of a finishing activity, nor while the user has been idle past the sleep timeout. */
    public static boolean isExcluded(Activity activity) {
        // && binds before ||, so a 30000 ms timeout with the last touch 31000 ms ago excludes the
        // frame.
        return activity.isFinishing() || sleepTimeout > 0 && SystemClock.elapsedRealtime() - lastInteraction > sleepTimeout;
    }
}
