// Stand-in for Kidoz's device helper (an ad SDK, not served): the members the event logger calls.
package com.kidoz.sdk.api.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class SdkDeviceUtils {
    /** Where the app came from: the package that installed it, or null when unknown. */
    @SuppressWarnings("deprecation")
    public static String getDeviceReferral(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static int getScreenSize(Context context, boolean width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return width ? metrics.widthPixels : metrics.heightPixels;
    }
}
