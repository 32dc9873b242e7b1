// Stand-in for the Kidoz SDK (an ad service, not rebuilt here): the members KidozProvider calls.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

/** A load fills after 200 ms on the main thread; shown, it is at once opened, (rewarded) and closed. */
public class KidozInterstitial {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AD_TYPE type;
    private BaseInterstitial.IOnInterstitialEventListener eventListener;
    private BaseInterstitial.IOnInterstitialRewardedEventListener rewardedListener;
    private boolean loaded;

    public enum AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    public KidozInterstitial(Activity activity, AD_TYPE type) {
        this.type = type;
    }

    public void setOnInterstitialEventListener(BaseInterstitial.IOnInterstitialEventListener listener) {
        eventListener = listener;
    }

    public void setOnInterstitialRewardedEventListener(BaseInterstitial.IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    /**
     * This always fills and never calls onLoadFailed or onNoOffers, which the Kidoz SDK uses for
     * failed or empty loads.
     */
    public void loadAd() {
        main.postDelayed(() -> {
            loaded = true;
            eventListener.onReady();
        }, 200);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        main.post(() -> {
            eventListener.onOpened();
            if (type == AD_TYPE.REWARDED_VIDEO && rewardedListener != null) {
                rewardedListener.onRewardedStarted();
                rewardedListener.onRewardReceived();
            }
            eventListener.onClosed();
        });
    }
}
