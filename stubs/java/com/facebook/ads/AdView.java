// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members FacebookProvider calls.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A load fills after 200 ms on the main thread. */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;
    private final AdSize size;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.size = size;
    }

    /** Not in the SDK: the size the view was built with, for tests */
    public AdSize getAdSize() {
        return size;
    }

    public LoadAdConfig buildLoadAdConfig() {
        return new LoadAdConfig();
    }

    /**
     * Always fills after 200 ms, whereas the SDK requests an ad over the network and can call
     * onError.
     */
    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) listener.onAdLoaded(this);
        }, 200);
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public void destroy() {
        listener = null;
    }

    public static final class LoadAdConfig {
        private AdListener listener;

        public LoadAdConfig withAdListener(AdListener adListener) {
            listener = adListener;
            return this;
        }

        public LoadAdConfig build() {
            return this;
        }
    }
}
