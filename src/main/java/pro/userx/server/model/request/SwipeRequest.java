package pro.userx.server.model.request;

import app.screenshot.JsonField;

import pro.userx.ViewBounds;
import pro.userx.TouchEventInfo;

public class SwipeRequest extends BaseEventRequest {
    @JsonField(value = "startPointX")
    public float startPointX;
    @JsonField(value = "startPointY")
    public float startPointY;
    @JsonField(value = "endPointX")
    public float endPointX;
    @JsonField(value = "endPointY")
    public float endPointY;
    @JsonField(value = "tickStart")
    public long tickStart;
    @JsonField(value = "tickStop")
    public long tickStop;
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
     * The ticks and points are stored exactly as given. touchEventInfo must be non-null, and its
     * view details are read once here. This constructor sets no timestamp, so the inherited field
     * keeps whatever the base constructor leaves in it.
     */
    public SwipeRequest(ScreenOrientation orientation, float density, String activityId, float startPointX, float startPointY, float endPointX, float endPointY,
                        long tickStart, long tickStop, TouchEventInfo touchEventInfo) {
        super(orientation, density, activityId);
        this.startPointX = startPointX;
        this.startPointY = startPointY;
        this.endPointX = endPointX;
        this.endPointY = endPointY;
        this.tickStart = tickStart;
        this.tickStop = tickStop;
        viewClassName = touchEventInfo.getViewClassName();
        viewTitle = touchEventInfo.getViewTitle();
        viewTreePath = touchEventInfo.getViewTreePath();
        unresponsive = touchEventInfo.isUnresponsive();
        insideDynamicList = touchEventInfo.isInsideDynamicList();
        bounds = touchEventInfo.getBounds();
        viewIndex = touchEventInfo.getViewIndex();
    }
}
