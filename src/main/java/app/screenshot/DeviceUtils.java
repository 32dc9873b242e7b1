/*
 * Static helpers the SDK uses to describe the device and its state: the app's version code, screen
 * orientation and size, whether the network is unmetered, the current time, and drawing any
 * drawable into a bitmap.
 */
package app.screenshot;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;

import pro.userx.server.model.request.ScreenOrientation;

/** The SDK's device helpers. */
public class DeviceUtils {
    public static long getVersionCode(Context context) {
        try {
            // Reads the integer versionCode field. Any failure during the lookup yields 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static ScreenOrientation getOrientation(Context context) {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
    }

    /** Draws any drawable (an adaptive icon too) into a bitmap of its size. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1. Math.max turns such a side into 1 pixel,
        // so createBitmap does not throw on a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** On Wi-Fi or another network that is not metered. */
    public static boolean isUnmeteredNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three checks must hold: an active network exists, it is connected, and it is not
        // metered. A missing ConnectivityManager gives false.
        return manager != null && manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected()
                && !manager.isActiveNetworkMetered();
    }

    public static int getScreenWidth() {
        // Resources.getSystem() needs no Context; the value is in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static long now() {
        // Wall-clock time, which jumps if the device clock is changed, unlike the elapsedRealtime
        // stamps used for touches.
        return System.currentTimeMillis();
    }
}
