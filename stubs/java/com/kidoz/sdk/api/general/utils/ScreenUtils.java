// Stand-in for Kidoz's screen helper (an ad SDK, not served): the screen diagonal the event logger reports.
package com.kidoz.sdk.api.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    public static double getDeviceScreenSizeInInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }
}
