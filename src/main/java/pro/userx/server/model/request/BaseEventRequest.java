/*
 * The common base of recorded events. Subclasses supply the orientation, density and activity id.
 * The timestamp is taken when the object is built, so it marks when the event was created, not
 * when it is sent. setActivityId lets the event be moved to another activity id afterwards.
 */
package pro.userx.server.model.request;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;

/** What every recorded event holds: the screen's state, its session and when it happened. */
public class BaseEventRequest {
    @SerializedName(value = "orientation")
    public ScreenOrientation orientation;
    @SerializedName(value = "density")
    public float density;
    @SerializedName(value = "activityId")
    public String activityId;
    /** Elapsed realtime, the clock of the session's ticks. */
    @SerializedName(value = "timestamp")
    public long timestamp = SystemClock.elapsedRealtime();

    public BaseEventRequest(ScreenOrientation orientation, float density, String activityId) {
        this.orientation = orientation;
        this.density = density;
        this.activityId = activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
