// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the members ChartboostProvider calls.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    public enum Level { NONE, ALL }
}
