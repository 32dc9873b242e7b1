/*
 * Records that a screen was shown: its class and title, optionally a parent class and title, the
 * activity id, and the elapsed-realtime tick when the record was made. The constructors chain, so
 * each later one starts from the two-argument form and then overrides or adds fields.
 */
package pro.userx.server.model.request;

import android.os.SystemClock;

import com.google.gson.annotations.SerializedName;

public class ScreenNameRequest {
    @SerializedName(value = "className")
    public String className;

    @SerializedName(value = "parentClassName")
    public String parentClassName;

    @SerializedName(value = "title")
    public String title;

    @SerializedName(value = "parentTitle")
    public String parentTitle;

    @SerializedName(value = "activityId")
    public String activityId;

    @SerializedName(value = "tick")
    public long tick;

    public ScreenNameRequest(String activityId, Class screenClass) {
        // A null class gives empty strings; a class with no canonical name, such as an anonymous
        // one, gives a null className.
        className = screenClass == null ? "" : screenClass.getCanonicalName();
        title = screenClass == null ? "" : screenClass.getSimpleName();
        this.activityId = activityId;
        this.tick = SystemClock.elapsedRealtime();
    }


    /**
     * parentClassName stays null in the two-argument form and parentTitle stays null except in the
     * five-argument form.
     */
    public ScreenNameRequest(String activityId, Class screenClass, Class parentClass) {
        this(activityId, screenClass);
        parentClassName = parentClass == null ? "" : parentClass.getCanonicalName();
    }

    public ScreenNameRequest(String activityId, Class screenClass, String title) {
        this(activityId, screenClass);
        // An explicit title replaces the simple class name, even when it is null.
        this.title = title;
    }

    public ScreenNameRequest(String activityId, Class screenClass, String title, Class parentClass, String parentTitle) {
        this(activityId, screenClass, title);
        parentClassName = parentClass == null ? "" : parentClass.getCanonicalName();
        this.parentTitle = parentTitle;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
