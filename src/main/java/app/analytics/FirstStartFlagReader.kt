/*
 * Reads the first_start preference, which counts as true until it is written.
 */
package app.analytics

import java.util.concurrent.Callable

internal class FirstStartFlagReader(val core: AnalyticsCore) : Callable<Boolean> {
  override fun call() = core.prefs.getBoolean("first_start", true)
}
