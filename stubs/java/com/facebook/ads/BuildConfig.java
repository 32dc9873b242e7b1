// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members FacebookProvider calls.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "5.9.1";
}
