package pro.userx.server.model.request;

import android.os.SystemClock;

import app.screenshot.JsonField;

/** What every recorded event holds: the screen's state, its session and when it happened. */
public class BaseEventRequest {
    @JsonField(value = "orientation")
    public ScreenOrientation orientation;
    @JsonField(value = "density")
    public float density;
    @JsonField(value = "activityId")
    public String activityId;
    /** Elapsed realtime, the clock of the session's ticks. */
    @JsonField(value = "timestamp")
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
