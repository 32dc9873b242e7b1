// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the members AppLovinProvider calls.
package com.applovin.sdk;

public interface AppLovinErrorCodes {
    int NO_FILL = 204;
    int FETCH_AD_TIMEOUT = -102;
    int NO_NETWORK = -103;
    int SDK_DISABLED = -22;
    int INVALID_ZONE = -7;
    int INVALID_URL = -900;
}
