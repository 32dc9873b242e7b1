// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the members ChartboostProvider calls.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chartboost.sdk.Libraries.CBLogging;
import java.util.HashSet;
import java.util.Set;

/** Starting succeeds on the main thread; a cache call fills after 200 ms there. */
public class Chartboost {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Context context, String appId, String appSignature) {
        main.post(() -> delegate.didInitialize());
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static String getSDKVersion() {
        return "8.1.0";
    }

    public static void setMediation(CBMediation mediation, String libraryVersion, String adapterVersion) {
    }

    public static void setFramework(CBFramework framework, String version) {
    }

    /**
     * Ignored here: nothing is cached again after a show, whatever is set.
     */
    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void cacheInterstitial(String location) {
        // Every cache call fills; the real SDK may report a failed load to the delegate instead.
        main.postDelayed(() -> {
            interstitials.add(location);
            delegate.didCacheInterstitial(location);
        }, 200);
    }

    public static void showInterstitial(String location) {
        if (!interstitials.remove(location)) return;
        main.post(() -> {
            delegate.didDisplayInterstitial(location);
            delegate.didDismissInterstitial(location);
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static void cacheRewardedVideo(String location) {
        main.postDelayed(() -> {
            rewardedVideos.add(location);
            delegate.didCacheRewardedVideo(location);
        }, 200);
    }

    public static void showRewardedVideo(String location) {
        if (!rewardedVideos.remove(location)) return;
        main.post(() -> {
            delegate.didDisplayRewardedVideo(location);
            // The reward is always 1 here.
            delegate.didCompleteRewardedVideo(location, 1);
            delegate.didDismissRewardedVideo(location);
        });
    }

    public enum CBMediation { CBMediationOther }

    public enum CBFramework { CBFrameworkUnity }

    public enum CBPIDataUseConsent { YES_BEHAVIORAL, NO_BEHAVIORAL }
}
