/*
 * A swipe gesture for upload: start and end points, start and stop ticks, and the same view
 * details a tap records, all copied from the given TouchEventInfo. Orientation, density and
 * activity id go to BaseEventRequest.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

import pro.userx.ViewBounds;
import pro.userx.TouchEventInfo;

public class SwipeRequest extends BaseEventRequest {
    @SerializedName(value = "startPointX")
    public float startPointX;
    @SerializedName(value = "startPointY")
    public float startPointY;
    @SerializedName(value = "endPointX")
    public float endPointX;
    @SerializedName(value = "endPointY")
    public float endPointY;
    @SerializedName(value = "tickStart")
    public long tickStart;
    @SerializedName(value = "tickStop")
    public long tickStop;
    @SerializedName(value = "viewClassName")
    public String viewClassName;
    @SerializedName(value = "viewTitle")
    public String viewTitle;
    @SerializedName(value = "viewTreePath")
    public String viewTreePath;
    @SerializedName(value = "unresponsive")
    public boolean unresponsive;
    @SerializedName(value = "insideDynamicList")
    public boolean insideDynamicList;
    @SerializedName(value = "bounds")
    public ViewBounds bounds;
    @SerializedName(value = "viewIndex")
    public int viewIndex;

    public SwipeRequest(ScreenOrientation orientation, float density, String activityId, float startPointX, float startPointY, float endPointX, float endPointY,
                        long tickStart, long tickStop, TouchEventInfo touchEventInfo) {
        super(orientation, density, activityId);
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        // tickStart and tickStop are stored as passed; the gesture's length is their difference,
        // so 1200 and 1450 give 250.
        this.tickStart = tickStart;
        this.tickStop = tickStop;
        // touchEventInfo must not be null, since each view field is read from it here once and not
        // refreshed later.
        viewClassName = touchEventInfo.getViewClassName();
        viewTitle = touchEventInfo.getViewTitle();
        viewTreePath = touchEventInfo.getViewTreePath();
        unresponsive = touchEventInfo.isUnresponsive();
        insideDynamicList = touchEventInfo.isInsideDynamicList();
        bounds = touchEventInfo.getBounds();
        viewIndex = touchEventInfo.getViewIndex();
    }
}
