// Stand-in for the AdColony SDK (an ad service, not rebuilt here): the members AdColonyProvider calls.
package com.adcolony.sdk;

/** In dp */
public class AdColonyAdSize {
    /**
     * Width and height are ignored.
     */
    public AdColonyAdSize(int width, int height) {
    }
}
