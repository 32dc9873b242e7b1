/*
 * Static fields written when the app attaches a map and read through the shared instance's
 * getters, so every reader sees the same settings. Each map type has a ready flag and an interval
 * that starts at 1000. getMapView prefers the stored MapView and otherwise asks the
 * SupportMapFragment for its view by reflection. Both are held weakly, so either can be
 * garbage-collected, after which the result is null.
 */
package app.screenshot;

import android.view.View;

import java.lang.ref.WeakReference;

/** The maps the app attached (SdkApi.attach*) whose snapshots are pasted into the frames. */
public class MapSnapshotSettings {
    private static final MapSnapshotSettings INSTANCE = new MapSnapshotSettings();
    public static long yandexDelay = 1000;
    public static boolean yandexReady;
    public static Object yandexMapView;
    /** The id of the view that holds the Google map, -1 for none. */
    public static int containerId = -1;
    public static Object googleMap;
    public static long delay = 1000;
    public static boolean googleReady;
    public static WeakReference<Object> supportMapFragment;
    public static WeakReference<Object> mapViewRef;

    public static MapSnapshotSettings getInstance() {
        return INSTANCE;
    }

    /** The Yandex MapView. */
    public Object getYandexMapView() {
        return yandexMapView;
    }

    /** The GoogleMap. */
    public Object getGoogleMap() {
        return googleMap;
    }

    public int getGoogleMapContainerId() {
        return containerId;
    }

    /** The Google MapView, or the view of the SupportMapFragment. */
    public View getMapView() {
        // When mapViewRef is set but its view has been collected, the fragment is not consulted
        // and the result is null.
        Object view = mapViewRef != null ? mapViewRef.get()
                : supportMapFragment == null ? null : ReflectUtils.invokeMethod(supportMapFragment.get(), "getView");
        return view instanceof View ? (View) view : null;
    }

    public boolean isGoogleEnabled() {
        return googleReady;
    }

    public boolean isYandexEnabled() {
        return yandexReady;
    }

    public long getGoogleIntervalMs() {
        return delay;
    }

    public long getYandexIntervalMs() {
        return yandexDelay;
    }
}
