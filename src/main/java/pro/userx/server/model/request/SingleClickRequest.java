package pro.userx.server.model.request;

import app.screenshot.JsonField;

import pro.userx.ViewBounds;
import pro.userx.TouchEventInfo;

public class SingleClickRequest extends BaseEventRequest {

    @JsonField(value = "pointX")
    public float pointX;
    @JsonField(value = "pointY")
    public float pointY;
    @JsonField(value = "screenShotUniqueId")
    public String screenShotUniqueId;
    @JsonField(value = "viewClassName")
    public String viewClassName;
    @JsonField(value = "viewTitle")
    public String viewTitle;
    @JsonField(value = "viewTreePath")
    public String viewTreePath;
    @JsonField(value = "unresponsive")
    public boolean unresponsive;
    @JsonField(value = "insideDynamicList")
    public boolean insideDynamicList;
    @JsonField(value = "bounds")
    public ViewBounds bounds;
    @JsonField(value = "viewIndex")
    public int viewIndex;

    /**
     * touchEventInfo must be non-null. Its view details are read once here, so later changes to
     * its plain fields do not reach this request. timestamp is an inherited field and is set from
     * the argument.
     */
    public SingleClickRequest(ScreenOrientation orientation, float density, String activityId, float pointX, float pointY, String screenShotUniqueId, long timestamp, TouchEventInfo touchEventInfo) {
        super(orientation, density, activityId);
        this.pointX = pointX;
        this.pointY = pointY;
        this.screenShotUniqueId = screenShotUniqueId;
        this.timestamp = timestamp;
        viewClassName = touchEventInfo.getViewClassName();
        viewTitle = touchEventInfo.getViewTitle();
        viewTreePath = touchEventInfo.getViewTreePath();
        unresponsive = touchEventInfo.isUnresponsive();
        insideDynamicList = touchEventInfo.isInsideDynamicList();
        bounds = touchEventInfo.getBounds();
        viewIndex = touchEventInfo.getViewIndex();
    }
}
