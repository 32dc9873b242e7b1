// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the members AdmobProvider calls.
package com.google.ads.mediation.admob;

/** The key of the AdMob network extras in a request */
public final class AdMobAdapter {
}
