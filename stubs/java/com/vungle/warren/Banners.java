// Stand-in for the Vungle SDK (an ad service, not rebuilt here): the members VungleProvider calls.
package com.vungle.warren;

/** A banner loads 200 ms after the call, on the main thread. */
public final class Banners {
    public static void loadBanner(String placementId, AdConfig.AdSize size, LoadAdCallback callback) {
        Vungle.main.postDelayed(() -> callback.onAdLoad(placementId), 200);
    }

    /**
     * This always builds a banner and ignores the callback; Vungle gives null when no banner is
     * loaded.
     */
    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        return new VungleBanner(Vungle.context);
    }
}
