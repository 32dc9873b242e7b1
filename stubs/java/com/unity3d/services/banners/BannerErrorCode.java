// Stand-in for the Unity Ads SDK (an ad service, not rebuilt here): the members UnityAdsProvider calls.
package com.unity3d.services.banners;

public enum BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }
