package com.kidoz.sdk.api.interfaces;

/** Stand-in for Kidoz's SDK init listener (an ad SDK, not served): the two callbacks its callers use. */
public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
