package app.screenshot;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import pro.userx.server.model.request.ThirdPartyId;

/** The SDK's public API (UserXSdk.getInstance()). */
public interface SdkApi {
    void setFrameRate(int i);
    void setGesturesEnabled(boolean z);
    void setRecordingEnabled(boolean z);
    void setTrackingEnabled(boolean z);
    void setNetworkTracking(boolean z);
    void setMaskingEnabled(boolean z);
    void setLanguage(String str);
    String getBaseUrl();
    void setWifiOnlyUploads(boolean z);
    void setAnalyticsEnabled(boolean z);
    void setMaxSpaceSize(int i);
    void setSleepTimeout(long j);
    void setLowVideoQuality();
    void setMediumVideoQuality();
    void setHighVideoQuality();
    Bitmap takeScreenshot();
    void setCrashReportingEnabled(boolean z);
    void setAutoStartEnabled(boolean z);
    void startManualRecording();
    void stopManualRecording();
    void trackEvent(String name);
    void trackEventWithMap(String name, HashMap<String, String> params);
    void trackEventWithEntries(String name, Map.Entry<String, String>... entries);
    void trackEventWithParams(String name, String key, String value);
    void trackEventImmediately(String name, String key, String value);
    void assignThirdPartyId(ThirdPartyId thirdPartyId, String str);
    void attachGoogleMapViewWithDelay(Object obj, long j);
    void trackView(View view);
    void untrackView(View view);
    void trackScreen(Class<?> cls);
    void trackScreenWithTitle(Class<?> cls, String str);
    void trackScreenFull(Class<?> cls, String str, Class<?> cls2, String str2);
    void trackScreenForComponent(Object obj, String str);
    void setWebViewTimeout(long j);
    void trackWebView(WebView webView, String... strArr);
    void setWebViewDomains(String... strArr);
    void trackViews(View... viewArr);
    void untrackViews(View... viewArr);
    void configureCrashlyticsUrl();
    void attachYandexMapViewWithDelay(Object obj, long j);
    void attachSupportMapFragment(Object obj, Object obj2);
    void attachGoogleMapWithDelay(int i, Object obj, long j);
    String getSessionUrl();
    String getDeviceSessionsUrl();
    void attachYandexMapView(Object obj);
    void attachSupportMapFragmentWithDelay(Object obj, Object obj2, long j);
    void attachGoogleMap(int i, Object obj);
    void attachGoogleMapView(Object obj);
}
