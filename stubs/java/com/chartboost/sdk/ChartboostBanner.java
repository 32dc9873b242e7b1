// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the members ChartboostProvider calls.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowEvent;

/** A cache call fills after 200 ms on the main thread. */
public class ChartboostBanner extends FrameLayout {
    private ChartboostBannerListener listener;
    private final BannerSize size;

    public ChartboostBanner(Context context, String location, BannerSize size, ChartboostBannerListener listener) {
        super(context);
        this.listener = listener;
        this.size = size;
    }

    /** Not in the SDK: the size the banner was built with, for tests */
    public BannerSize getBannerSize() {
        return size;
    }

    public void setAutomaticallyRefreshesContent(boolean refresh) {
    }

    /**
     * Always reports a cached ad after 200 ms with no error, whereas the SDK fetches over the
     * network and can report a cache error.
     */
    public void cache() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) listener.onAdCached(new ChartboostCacheEvent(), null);
        }, 200);
    }

    public void show() {
        if (listener != null) listener.onAdShown(new ChartboostShowEvent(), null);
    }

    public void detachBanner() {
        listener = null;
    }
}
