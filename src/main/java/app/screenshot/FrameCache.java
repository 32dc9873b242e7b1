/*
 * createdAt is fixed in wall-clock milliseconds when the object is built. windowLocation is kept
 * by reference, and rects stays null until something sets it after construction.
 */
package app.screenshot;

import java.util.List;

/** The WebView masks drawn into the last frame, kept a short while (ViewHider.windowMs). */
public class FrameCache {
    public final long createdAt = System.currentTimeMillis();
    public final int[] windowLocation;
    public List<PendingRect> rects;

    public FrameCache(int[] windowLocation, int[] rootLocation) {
        this.windowLocation = windowLocation;
    }
}
