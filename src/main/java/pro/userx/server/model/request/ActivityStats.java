/*
 * Counts of images, clicks, swipes and params for one upload, written by Gson under those names.
 * The no-argument constructor leaves every count at zero.
 */
package pro.userx.server.model.request;

import com.google.gson.annotations.SerializedName;

/** How many records of each kind a session upload holds. */
public class ActivityStats {
    @SerializedName(value = "images")
    public int images;
    @SerializedName(value = "clicks")
    public int clicks;
    @SerializedName(value = "swipes")
    public int swipes;
    @SerializedName(value = "params")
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
