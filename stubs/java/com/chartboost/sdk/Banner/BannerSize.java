// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the members ChartboostProvider calls.
package com.chartboost.sdk.Banner;

public enum BannerSize { STANDARD, MEDIUM, LEADERBOARD }
