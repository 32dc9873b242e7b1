/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): only the members
 * YandexProvider calls. A load with a block ID fills after a short delay on the main thread.
 */
package com.yandex.mobile.ads;

public final class AdRequestError {
    /** The stand-in's code for a request without a block ID (the adapter reads 4 as no fill) */
    public static final int INVALID_REQUEST = 1;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
