/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only the members
 * YandexProvider calls. A load with a block ID fills after a short delay on the main thread.
 */
package com.yandex.mobile.ads;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * This is a fixed string here, whereas the SDK reports the version of the library actually in
     * use.
     */
    public static String getLibraryVersion() {
        return "2.170";
    }

    /** Nothing is personalised here */
    public static void setUserConsent(boolean consent) {
    }

    /** The stand-in logs nothing */
    public static void enableLogging(boolean enabled) {
    }
}
