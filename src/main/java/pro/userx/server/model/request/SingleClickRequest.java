/*
 * A single tap event for upload: the touch point, the id of the screenshot it belongs to, its
 * time, and details of the touched view. Orientation, density and activity id go to
 * BaseEventRequest, and the inherited timestamp field is set here.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

import pro.userx.ViewBounds;
import pro.userx.TouchEventInfo;

public class SingleClickRequest extends BaseEventRequest {

    @SerializedName(value = "pointX")
    public float pointX;
    @SerializedName(value = "pointY")
    public float pointY;
    @SerializedName(value = "screenShotUniqueId")
    public String screenShotUniqueId;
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

    public SingleClickRequest(ScreenOrientation orientation, float density, String activityId, float pointX, float pointY, String screenShotUniqueId, long timestamp, TouchEventInfo touchEventInfo) {
        super(orientation, density, activityId);
        this.pointX = pointX;
        this.pointY = pointY;
        this.screenShotUniqueId = screenShotUniqueId;
        // timestamp is set here from the argument, not taken from a clock.
        this.timestamp = timestamp;
        // touchEventInfo must not be null; the view details are read from it once, at
        // construction, into plain fields that Gson serializes by their annotated names.
        viewClassName = touchEventInfo.getViewClassName();
        viewTitle = touchEventInfo.getViewTitle();
        viewTreePath = touchEventInfo.getViewTreePath();
        unresponsive = touchEventInfo.isUnresponsive();
        insideDynamicList = touchEventInfo.isInsideDynamicList();
        bounds = touchEventInfo.getBounds();
        viewIndex = touchEventInfo.getViewIndex();
    }
}
