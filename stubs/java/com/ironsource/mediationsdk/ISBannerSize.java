// Stand-in for the ironSource SDK (an ad service, not rebuilt here): the members IronSourceProvider calls.
package com.ironsource.mediationsdk;

/** In dp */
public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);
    private final int width;
    private final int height;

    public ISBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
