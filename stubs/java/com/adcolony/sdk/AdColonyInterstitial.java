// Stand-in for the AdColony SDK (an ad service, not rebuilt here): the members AdColonyProvider calls.
package com.adcolony.sdk;

/** Shown once: opened, rewarded through the reward listener, then closed. */
public class AdColonyInterstitial {
    private final String zoneId;
    private AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean show() {
        AdColonyInterstitialListener shown = listener;
        if (shown == null) return false;
        listener = null;
        AdColony.main.post(() -> {
            shown.onOpened(this);
            // Every show rewards here, whatever the zone; the real SDK rewards only rewarded
            // zones.
            if (AdColony.rewardListener != null) AdColony.rewardListener.onReward(new AdColonyReward(zoneId));
            shown.onClosed(this);
        });
        return true;
    }

    public boolean destroy() {
        listener = null;
        return true;
    }
}
