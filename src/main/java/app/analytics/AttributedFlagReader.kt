/*
 * Reads the tlm_attributed preference, which is false when unset, as a Callable result.
 */
package app.analytics

import java.util.concurrent.Callable

internal class AttributedFlagReader(val core: AnalyticsCore) : Callable<Boolean> {
  override fun call() = core.prefs.getBoolean("tlm_attributed", false)
}
