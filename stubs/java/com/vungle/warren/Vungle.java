// Stand-in for the Vungle SDK (an ad service, not rebuilt here): the members VungleProvider calls.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Initialisation succeeds on the main thread; a placement loads 200 ms after the call, there. */
public class Vungle {
    static final Handler main = new Handler(Looper.getMainLooper());
    static Context context;
    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public enum Consent { OPTED_IN, OPTED_OUT }

    public static void init(String appId, Context appContext, InitCallback callback) {
        context = appContext;
        main.post(callback::onSuccess);
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
    }

    public static void updateCCPAStatus(Consent status) {
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        main.postDelayed(() -> {
            loaded.add(placementId);
            callback.onAdLoad(placementId);
        }, 200);
    }

    public static boolean canPlayAd(String placementId) {
        return loaded.contains(placementId);
    }

    /**
     * This ignores the settings and drops the call silently when nothing is loaded; Vungle reports
     * that case through the callback's onError.
     */
    public static void playAd(String placementId, AdConfig settings, PlayAdCallback callback) {
        if (!loaded.remove(placementId)) return;
        main.post(() -> {
            callback.onAdStart(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId);
        });
    }
}
