// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members FacebookProvider calls.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
