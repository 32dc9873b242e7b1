// Stand-in for the AppLovin SDK (an ad service, not rebuilt here): the members AppLovinProvider calls.
package com.applovin.sdk;

/** The adapter passes none: it takes the reward from the playback listener. */
public interface AppLovinAdRewardListener {
}
