// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the members AdmobProvider calls.
package com.google.android.gms.ads.rewarded;

/**
 * No getType or getAmount here, unlike the SDK's RewardItem.
 */
public interface RewardItem {
}
