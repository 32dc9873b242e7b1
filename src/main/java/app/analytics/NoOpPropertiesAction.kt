/*
 * Properties action that leaves the given properties unchanged.
 */
package app.analytics

internal object NoOpPropertiesAction : (AnalyticsProperties) -> Unit {
  override fun invoke(properties: AnalyticsProperties) {
  }
}
