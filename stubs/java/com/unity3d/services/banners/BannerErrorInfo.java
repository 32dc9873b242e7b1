// Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): the members UnityAdsProvider calls.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    public BannerErrorCode errorCode;
    public String errorMessage;
}
