// Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): the members UnityAdsProvider calls.
package com.unity3d.services.banners;

/** In dp */
public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
