/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only the members
 * YandexProvider calls. A load with a block ID fills after a short delay on the main thread.
 */
package com.yandex.mobile.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
