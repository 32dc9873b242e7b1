/*
 * Finds the foreground activity by reflection on the framework's ActivityThread. It reads that
 * object's map of activity records and returns the first record not marked paused, and it stamps
 * lastActivityTime only when it finds one. findActivity does something different: it unwraps a
 * chain of contexts to the Activity underneath.
 */
package app.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;

import java.util.Map;

/** Finds the activity in front from the process's ActivityThread, whenever the SDK started. */
public class ActivityTracker {
    /** When an activity was last seen in front (elapsed realtime). */
    public static volatile long lastActivityTime;

    public static Activity getCurrentActivity() {
        try {
            Object thread = ReflectUtils.findClass("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            Map<?, ?> records = (Map<?, ?>) ReflectUtils.getField("mActivities", thread);
            // The map's iteration order decides which record wins when more than one is unpaused.
            for (Object record : records.values()) {
                if (!Boolean.TRUE.equals(ReflectUtils.getField("paused", record))) {
                    lastActivityTime = SystemClock.elapsedRealtime();
                    return (Activity) ReflectUtils.getField("activity", record);
                }
            }
        } catch (Exception e) {
            Logger.log("getCurrentActivity", e);
        }
        // Returns null when no record is unpaused or when any reflective step fails; a failure is
        // only logged.
        return null;
    }

    public static Activity findActivity(Context context) {
        // Stops at the first Activity or at the first context that is not a wrapper. An
        // application context, for example, unwraps to a base context that is not a wrapper, so
        // the result is null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
