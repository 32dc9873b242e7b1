package pro.userx;

import app.screenshot.JsonField;

/** A view's rectangle on the screen, in pixels. */
public class ViewBounds {
    @JsonField(value = "left")
    public int left;
    @JsonField(value = "top")
    public int top;
    @JsonField(value = "right")
    public int right;
    @JsonField(value = "bottom")
    public int bottom;

    public ViewBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
