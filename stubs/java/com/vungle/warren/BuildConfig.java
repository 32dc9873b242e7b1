// Stand-in for the Vungle SDK (an ad service, not rebuilt here): the members VungleProvider calls.
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.7.0";
}
