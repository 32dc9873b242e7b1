/*
 * A pixel rectangle in screen coordinates that Gson writes under the names left, top, right and
 * bottom. TouchEventInfo sets right to left plus width, so right minus left is the view's width.
 */
package pro.userx;

import com.google.gson.annotations.SerializedName;

/** A view's rectangle on the screen, in pixels. */
public class ViewBounds {
    @SerializedName(value = "left")
    public int left;
    @SerializedName(value = "top")
    public int top;
    @SerializedName(value = "right")
    public int right;
    @SerializedName(value = "bottom")
    public int bottom;

    public ViewBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
