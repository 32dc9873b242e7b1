// Stand-in for the SuperAwesome SDK (an ad service, not rebuilt here): the members SuperAwesomeProvider calls.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A load fills after 200 ms on the main thread; shown, it is at once closed. */
public class SAInterstitialAd {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<Integer> loaded = ConcurrentHashMap.newKeySet();
    private static SAInterface listener;

    public static void setListener(SAInterface saListener) {
        listener = saListener;
    }

    /**
     * This changes nothing here, whereas in the SDK it makes loads serve test ads.
     */
    public static void enableTestMode() {
    }

    public static boolean hasAdAvailable(int placementId) {
        return loaded.contains(placementId);
    }

    public static void load(int placementId, Context context) {
        main.postDelayed(() -> {
            loaded.add(placementId);
            listener.onEvent(placementId, SAEvent.adLoaded);
        }, 200);
    }

    public static void play(int placementId, Context context) {
        if (!loaded.remove(placementId)) {
            listener.onEvent(placementId, SAEvent.adFailedToShow);
            return;
        }
        main.post(() -> {
            listener.onEvent(placementId, SAEvent.adShown);
            listener.onEvent(placementId, SAEvent.adClosed);
        });
    }
}
