/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only the members
 * YandexProvider calls. A load with a block ID fills after a short delay on the main thread.
 */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

/** Shown, it is at once watched to its end (rewarded) and dismissed. */
public class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String blockId;
    private RewardedAdEventListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedAd(Context context) {
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * The request argument is never read, so the load's outcome rests on the block ID alone, where
     * the SDK asks its ad server for an ad.
     */
    public void loadAd(AdRequest request) {
        main.postDelayed(() -> {
            if (destroyed || listener == null) return;
            if (blockId == null || blockId.isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "Block ID is not set"));
                return;
            }
            loaded = true;
            listener.onAdLoaded();
        }, 200);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            listener.onAdShown();
            listener.onRewarded(new Reward());
            listener.onAdDismissed();
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
