// Stand-in for the Vungle SDK (an ad service, not rebuilt here): the members VungleProvider calls.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize { BANNER }

    /**
     * This is ignored here; Vungle plays the ad without sound when it is set.
     */
    public void setMuted(boolean muted) {
    }
}
