// Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): the members UnityAdsProvider calls.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A placement loads 200 ms after the call, on the main thread; shown, it is at once watched to its end. */
public class UnityAds {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final List<IUnityAdsExtendedListener> listeners = new CopyOnWriteArrayList<>();
    private static final Set<String> ready = ConcurrentHashMap.newKeySet();
    private static boolean initialized;

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, AD_BLOCKER_DETECTED, INIT_SANITY_CHECK_FAIL }

    public enum PlacementState { READY, DISABLED, NO_FILL }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * This marks the SDK initialised at once and ignores every argument; Unity Ads initialises in
     * the background and can report failure through onUnityAdsError.
     */
    public static void initialize(Activity activity, String gameId, boolean testMode, boolean enablePerPlacementLoad) {
        initialized = true;
    }

    public static void addListener(IUnityAdsExtendedListener listener) {
        listeners.add(listener);
    }

    /**
     * This does nothing here; Unity Ads turns its debug logging on or off.
     */
    public static void setDebugMode(boolean debugMode) {
    }

    public static String getVersion() {
        return "3.4.8";
    }

    public static void load(String placementId) {
        main.postDelayed(() -> {
            ready.add(placementId);
            for (IUnityAdsExtendedListener listener : listeners) listener.onUnityAdsReady(placementId);
        }, 200);
    }

    public static boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!ready.remove(placementId)) return;
        main.post(() -> {
            for (IUnityAdsExtendedListener listener : listeners) listener.onUnityAdsStart(placementId);
            for (IUnityAdsExtendedListener listener : listeners) listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
