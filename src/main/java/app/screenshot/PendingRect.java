/*
 * Plain holder for one WebView element to hide. The location array is stored by reference, not
 * copied, so later writes to that array show through here.
 */
package app.screenshot;

/** A WebView element to hide: its position in the WebView and its size, in pixels. */
public class PendingRect {
    public final int[] location;
    public final int width;
    public final int height;

    public PendingRect(int[] location, int layer, int width, int height) {
        this.location = location;
        this.width = width;
        this.height = height;
    }
}
