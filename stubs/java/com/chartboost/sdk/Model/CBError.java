// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the members ChartboostProvider calls.
package com.chartboost.sdk.Model;

public final class CBError {
    /**
     * Only one value here, while the SDK's enum lists many impression errors.
     */
    public enum CBImpressionError { NO_AD_FOUND }
}
