/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only the members
 * YandexProvider calls. A load with a block ID fills after a short delay on the main thread.
 */
package com.yandex.mobile.ads;

public interface AdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdLeftApplication();

    void onAdOpened();

    void onAdClosed();
}
