// Stand-in for the AdColony SDK (an ad service, not rebuilt here): the members AdColonyProvider calls.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A request for a configured zone fills after 200 ms on the main thread. */
public class AdColony {
    static final Handler main = new Handler(Looper.getMainLooper());
    static AdColonyRewardListener rewardListener;
    private static Application application;
    private static AdColonyAppOptions options;
    private static final Set<String> zones = new HashSet<>();

    public static boolean configure(Application app, AdColonyAppOptions appOptions, String appId, String... zoneIds) {
        application = app;
        options = appOptions;
        zones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static String getSDKVersion() {
        return "4.1.4";
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return application != null;
    }

    public static AdColonyAppOptions getAppOptions() {
        return options;
    }

    public static boolean setAppOptions(AdColonyAppOptions appOptions) {
        options = appOptions;
        return application != null;
    }

    public static AdColonyZone getZone(String zoneId) {
        return zones.contains(zoneId) ? new AdColonyZone(zoneId) : null;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        if (!zones.contains(zoneId)) return false;
        // Every request for a configured zone fills here, and onRequestNotFilled is never called,
        // unlike the real SDK when no ad is available.
        main.postDelayed(() -> listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener)), 200);
        return true;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        if (!zones.contains(zoneId)) return false;
        main.postDelayed(() -> listener.onRequestFilled(new AdColonyAdView(application, zoneId)), 200);
        return true;
    }
}
