// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the members AppLovinProvider calls.
package com.applovin.sdk;

public interface AppLovinAd {
}
