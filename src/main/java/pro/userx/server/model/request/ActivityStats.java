package pro.userx.server.model.request;

import app.screenshot.JsonField;

/** How many records of each kind a session upload holds. */
public class ActivityStats {
    @JsonField(value = "images")
    public int images;
    @JsonField(value = "clicks")
    public int clicks;
    @JsonField(value = "swipes")
    public int swipes;
    @JsonField(value = "params")
    public int params;

    public ActivityStats() {
    }

    public ActivityStats(int images, int clicks, int swipes, int params) {
        this.images = images;
        this.clicks = clicks;
        this.swipes = swipes;
        this.params = params;
    }
}
