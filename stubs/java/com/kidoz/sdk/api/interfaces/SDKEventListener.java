// Stand-in for the Kidoz SDK (an ad service, not rebuilt here): its init listener, as KidozProvider and the event
// logger use it.
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
