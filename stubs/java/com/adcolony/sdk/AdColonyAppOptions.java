// Stand-in for the AdColony SDK (an ad service, not rebuilt here): the members AdColonyProvider calls.
package com.adcolony.sdk;

/** The options are not kept: the stand-in serves every app alike. */
public class AdColonyAppOptions {
    public AdColonyAppOptions setOption(String key, boolean value) {
        return this;
    }

    public AdColonyAppOptions setOption(String key, String value) {
        return this;
    }
}
