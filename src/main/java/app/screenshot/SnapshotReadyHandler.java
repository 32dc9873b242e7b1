/*
 * Acts as the handler of a dynamic proxy. Only an onSnapshotReady call whose first argument is a
 * Bitmap does anything: it stores that Bitmap in ScreenshotUtils.googleMapScreenshot. Every call
 * returns null.
 */
package app.screenshot;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** GoogleMap.SnapshotReadyCallback, built by reflection: keeps the map's latest snapshot. */
public class SnapshotReadyHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("onSnapshotReady") && args != null && args[0] instanceof Bitmap) {
            ScreenshotUtils.googleMapScreenshot = (Bitmap) args[0];
        }
        return null;
    }
}
