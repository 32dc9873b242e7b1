// Stand-in for the Kidoz SDK (an ad service, not rebuilt here): the members KidozProvider calls.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

/** A load fills after 200 ms on the main thread; the banner shows only once asked. */
public class KidozBannerView extends FrameLayout {
    private KidozBannerListener listener;

    public KidozBannerView(Activity activity) {
        super(activity);
    }

    public void setKidozBannerListener(KidozBannerListener bannerListener) {
        listener = bannerListener;
    }

    public void setLayoutWithoutShowing() {
        setVisibility(View.GONE);
    }

    /**
     * This always reports ready and never calls onBannerError or onBannerNoOffers; the view stays
     * empty, with no ad content.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (listener != null) listener.onBannerReady();
        }, 200);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void destroy() {
        listener = null;
    }
}
