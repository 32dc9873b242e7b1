// Stand-in for the Kidoz SDK (an ad service, not rebuilt here): the members KidozProvider calls.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

/** Initialisation succeeds on the main thread. */
public class KidozSDK {
    private static SDKEventListener listener;

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    public static void initialize(Activity activity, String publisherId, String securityToken) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitSuccess();
        });
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static String getSDKVersion() {
        return "0.8.8.8";
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity);
    }
}
