package com.kidoz.sdk.api;

/**
 * Stand-in for Kidoz's KidozSDK (an ad SDK, not served and not rebuilt): the member the event logger
 * (analytics.events) calls. The app id is the one the SDK was initialised with; null before, and the
 * logger then uses the package name.
 */
public final class KidozSDK {
    static String appId;

    public static String getAppId() {
        return appId;
    }
}
