/*
 * Pairs an event name with its properties, compared by value as a data class.
 */
package app.analytics

data class AnalyticEvent(val event: String, val properties: AnalyticsProperties)
