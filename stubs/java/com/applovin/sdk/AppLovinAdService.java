// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the members AppLovinProvider calls.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/** A load fills after 200 ms on the main thread. */
public class AppLovinAdService {
    /**
     * The zone id is ignored.
     */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.adReceived(new AppLovinAd() {
        }), 200);
    }
}
