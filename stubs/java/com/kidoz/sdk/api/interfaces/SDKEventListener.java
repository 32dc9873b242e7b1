// Stand-in for the Kidoz SDK (an ad service, not rebuilt here): the members KidozProvider calls.
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
