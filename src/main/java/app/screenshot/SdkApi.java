/*
 * Declares what the app can call on the recording SDK: setters whose names match SdkConfig's
 * fields, manual start and stop of recording, event and screen tracking, and views and web views
 * to track. It also attaches map views or fragments, some after a delay. Map arguments are typed
 * Object, so callers compile without any map library.
 */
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
    void setGesturesEnabled(boolean enabled);
    void setRecordingEnabled(boolean enabled);
    void setTrackingEnabled(boolean enabled);
    void setNetworkTracking(boolean enabled);
    void setMaskingEnabled(boolean enabled);
    void setLanguage(String str);
    String getBaseUrl();
    void setWifiOnlyUploads(boolean enabled);
    void setAnalyticsEnabled(boolean enabled);
    void setMaxSpaceSize(int size);
    void setSleepTimeout(long timeout);
    /**
     * Quality is picked by one of three setters rather than passed as a value;
     * SdkConfig.videoQuality starts at MEDIUM.
     */
    void setLowVideoQuality();
    void setMediumVideoQuality();
    void setHighVideoQuality();
    Bitmap takeScreenshot();
    void setCrashReportingEnabled(boolean enabled);
    void setAutoStartEnabled(boolean enabled);
    void startManualRecording();
    void stopManualRecording();
    void trackEvent(String name);
    void trackEventWithMap(String name, HashMap<String, String> params);
    /**
     * Parameters come as varargs entries; calling with none passes an empty array.
     */
    void trackEventWithEntries(String name, Map.Entry<String, String>... entries);
    void trackEventWithParams(String name, String key, String value);
    void trackEventImmediately(String name, String key, String value);
    void assignThirdPartyId(ThirdPartyId thirdPartyId, String id);
    void attachGoogleMapViewWithDelay(Object mapView, long delay);
    void trackView(View view);
    void untrackView(View view);
    /**
     * trackScreen, trackScreenWithTitle and trackScreenFull take growing sets of the same
     * arguments: class, title, then parent class and parent title.
     */
    void trackScreen(Class<?> cls);
    void trackScreenWithTitle(Class<?> cls, String title);
    void trackScreenFull(Class<?> cls, String title, Class<?> parentClass, String parentTitle);
    void trackScreenForComponent(Object component, String title);
    void setWebViewTimeout(long timeout);
    void trackWebView(WebView webView, String... selectors);
    void setWebViewDomains(String... strArr);
    void trackViews(View... viewArr);
    void untrackViews(View... viewArr);
    void configureCrashlyticsUrl();
    void attachYandexMapViewWithDelay(Object mapView, long delay);
    void attachSupportMapFragment(Object mapFragment, Object googleMap);
    /**
     * This variant and attachGoogleMap take a container view id, where the others take the map
     * view or fragment itself.
     */
    void attachGoogleMapWithDelay(int containerId, Object googleMap, long delay);
    String getSessionUrl();
    String getDeviceSessionsUrl();
    void attachYandexMapView(Object mapView);
    void attachSupportMapFragmentWithDelay(Object mapFragment, Object googleMap, long delay);
    void attachGoogleMap(int containerId, Object googleMap);
    void attachGoogleMapView(Object mapView);
}
