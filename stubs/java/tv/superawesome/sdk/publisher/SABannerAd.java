// Stand-in for the SuperAwesome SDK (an ad service, not rebuilt here): the members SuperAwesomeProvider calls.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A load fills after 200 ms on the main thread. */
public class SABannerAd extends FrameLayout {
    private SAInterface listener;
    private boolean loaded;

    public SABannerAd(Context context) {
        super(context);
    }

    public void setListener(SAInterface saListener) {
        listener = saListener;
    }

    public void setTestMode(boolean testMode) {
    }

    public void setColorTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void load(int placementId) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener == null) return;
            loaded = true;
            listener.onEvent(placementId, SAEvent.adLoaded);
        }, 200);
    }

    public boolean hasAdAvailable() {
        return loaded;
    }

    public void play(Context context) {
    }

    public void close() {
        listener = null;
        loaded = false;
    }
}
