/*
 * Runs a load, show and refresh cycle for one banner slot. load subscribes to the manager's load
 * events and asks for a banner, but only while the view is enabled and attached to a window.
 * onAdLoaded takes a ready agent, swaps its view in, shows it and schedules refresh, which hides
 * it, tells the old agent and loads again. Disabling or detaching hides the banner and cancels the
 * pending refresh.
 */
package com.cleversolutions.ads.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdPosition;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.ads.mediation.MediationBannerAgent;
import com.cleversolutions.internal.MediationManagerImpl;

/**
 * Shows the first loaded banner of its manager (CAS.getManager() when built from a layout) while
 * it is attached and enabled, placed by its position, refreshes it at the settings' interval, and
 * relays the banner's events to its listener.
 */
public class CASBannerView extends FrameLayout implements AdLoadCallback {
    private MediationManager manager;
    private MediationBannerAgent agent;
    private AdPosition position = AdPosition.BottomCenter;
    private AdCallback listener;

    /**
     * Handed to takeBanner, it forwards each event to whatever listener is set at that moment,
     * including one set after the show.
     */
    private final AdCallback relay = new AdCallback() {
        @Override
        public void onShown(AdStatusHandler ad) {
            if (listener != null) listener.onShown(ad);
        }

        @Override
        public void onShowFailed(String message) {
            if (listener != null) listener.onShowFailed(message);
        }

        @Override
        public void onClicked() {
            if (listener != null) listener.onClicked();
        }

        @Override
        public void onComplete() {
            if (listener != null) listener.onComplete();
        }

        @Override
        public void onClosed() {
            if (listener != null) listener.onClosed();
        }
    };

    /** After the settings' refresh interval: the shown agent is told, and the next banner loads */
    private final Runnable refresh = () -> {
        // Read before hideAd clears the field. refresh is posted only after agent is set, and
        // hideAd cancels it, so agent is not null here.
        MediationBannerAgent shown = agent;
        hideAd();
        shown.onRefreshed();
        load();
    };

    public CASBannerView(Context context, MediationManager manager) {
        super(context);
        this.manager = manager;
    }

    public CASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCallback getListener() {
        return listener;
    }

    public void setListener(AdCallback listener) {
        this.listener = listener;
    }

    public AdPosition getPosition() {
        return position;
    }

    public void setPosition(AdPosition position) {
        this.position = position;
        // The ad view is moved only while this banner is its parent; otherwise the new position
        // applies at the next addView.
        View adView = agent == null ? null : agent.getView();
        if (adView != null && adView.getParent() == this) adView.setLayoutParams(adParams());
    }

    private LayoutParams adParams() {
        String name = position.name();
        // BottomLeft gives BOTTOM | LEFT. TopCenter ends in neither Left nor Right, so it gives
        // TOP | CENTER_HORIZONTAL.
        int vertical = name.startsWith("Top") ? Gravity.TOP : Gravity.BOTTOM;
        int horizontal = name.endsWith("Left") ? Gravity.LEFT
                : name.endsWith("Right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, vertical | horizontal);
    }

    private MediationManagerImpl impl() {
        if (manager == null) manager = CAS.getManager();
        // A manager of another class gives null, and the view then loads and shows nothing.
        return manager instanceof MediationManagerImpl ? (MediationManagerImpl) manager : null;
    }

    private void load() {
        MediationManagerImpl impl = impl();
        // A null window token means the view is not attached, so nothing loads before
        // onAttachedToWindow.
        if (impl == null || !isEnabled() || getWindowToken() == null) return;
        impl.getOnAdLoadEvent().add(this);
        impl.loadBanner();
    }

    private void hideAd() {
        removeCallbacks(refresh);
        if (agent != null) agent.hideAd();
        agent = null;
        removeAllViews();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super runs first, so isEnabled() already reports the new value inside load.
        if (enabled) load();
        else hideAd();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        load();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Uses the field rather than impl(), so detaching never fetches a manager that was never
        // used.
        if (manager != null) manager.getOnAdLoadEvent().remove(this);
        hideAd();
        super.onDetachedFromWindow();
    }

    @Override
    public void onAdLoaded(AdType type) {
        MediationManagerImpl impl = impl();
        if (type != AdType.Banner || impl == null || !isEnabled() || getWindowToken() == null) return;
        MediationBannerAgent ready = impl.takeBanner(relay);
        // A null agent, or the one already shown, leaves the current banner in place.
        if (ready == null || ready == agent) return;
        hideAd();
        agent = ready;
        View adView = ready.getView();
        if (adView != null) {
            // A view can have only one parent, and addView throws otherwise, so the ad view first
            // leaves any earlier container.
            if (adView.getParent() instanceof ViewGroup) ((ViewGroup) adView.getParent()).removeView(adView);
            addView(adView, adParams());
        }
        ready.showAd();
        postDelayed(refresh, CAS.getSettings().getBannerRefreshInterval() * 1000L);
    }

    @Override
    public void onAdFailedToLoad(AdType type, String error) {
    }
}
