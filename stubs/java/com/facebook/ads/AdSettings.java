// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members FacebookProvider calls.
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    /**
     * Ignored here, while in the SDK it makes requests serve test ads.
     */
    public static void setTestMode(boolean testMode) {
    }

    public static void setDebugBuild(boolean debugBuild) {
    }

    public static void turnOnSDKDebugger(Context context) {
    }
}
