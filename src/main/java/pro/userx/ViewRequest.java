/*
 * An immutable description of one capture: the session request it belongs to, the kind of capture,
 * a time value and a redraw flag. All fields are public and final, and only two have getters.
 */
package pro.userx;

import pro.userx.server.model.request.ActivityRequest;

/** A request to the ScreenshotWorker to capture a frame of the given session. */
public class ViewRequest {
    public final ActivityRequest request;
    public final ViewRequestType type;
    public final long time;
    public final boolean redrawEnabled;

    public ViewRequest(ActivityRequest request, ViewRequestType type, long time, boolean redrawEnabled) {
        this.request = request;
        this.type = type;
        this.time = time;
        this.redrawEnabled = redrawEnabled;
    }

    public ViewRequestType getType() {
        return type;
    }

    public ActivityRequest getRequest() {
        return request;
    }
}
