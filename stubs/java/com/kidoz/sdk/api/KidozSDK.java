// Stand-in for the Kidoz SDK (an ad service, not rebuilt here): the members KidozProvider and the event logger
// (analytics.events) call.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

/** Initialisation succeeds on the main thread. */
public class KidozSDK {
    private static SDKEventListener listener;
    static String appId;

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    /**
     * This ignores the activity and the security token and never calls onInitError.
     */
    public static void initialize(Activity activity, String publisherId, String securityToken) {
        appId = publisherId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitSuccess();
        });
    }

    /** The id the SDK was initialised with; null before, and the event logger then uses the package name. */
    public static String getAppId() {
        return appId;
    }

    /**
     * This does nothing here; Kidoz switches its own logging on or off.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    public static String getSDKVersion() {
        return "0.8.8.8";
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity);
    }
}
