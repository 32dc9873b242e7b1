/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only the members
 * YandexProvider calls. A load with a block ID fills after a short delay on the main thread.
 */
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Shown, it is at once dismissed. */
public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String blockId;
    private InterstitialEventListener listener;
    private boolean loaded;
    private boolean destroyed;

    /**
     * The context is not kept, and no ad is ever drawn.
     */
    public InterstitialAd(Context context) {
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.postDelayed(() -> {
            if (destroyed || listener == null) return;
            if (blockId == null || blockId.isEmpty()) {
                listener.onInterstitialFailedToLoad(new AdRequestError(AdRequestError.INVALID_REQUEST, "Block ID is not set"));
                return;
            }
            loaded = true;
            listener.onInterstitialLoaded();
        }, 200);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            listener.onInterstitialShown();
            listener.onInterstitialDismissed();
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
