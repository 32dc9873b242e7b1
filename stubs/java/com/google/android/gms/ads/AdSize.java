// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the members AdmobProvider calls.
package com.google.android.gms.ads;

/** In dp; a width of -1 is the full screen width */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Height is fixed at 50, whereas the SDK picks an adaptive height from the width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(android.content.Context context, int width) {
        return new AdSize(width, 50);
    }
}
