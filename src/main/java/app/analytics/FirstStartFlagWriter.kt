/*
 * On a first start, sends the first_start event, then clears the preference so that later starts
 * read false.
 */
package app.analytics

import androidx.core.content.edit
import io.reactivex.functions.Consumer

internal class FirstStartFlagWriter(val core: AnalyticsCore) : Consumer<Boolean> {
  override fun accept(firstOpen: Boolean) {
    if (firstOpen) {
      core.sendEvent("first_start", 0)
      core.prefs.edit {
        putBoolean("first_start", false)
      }
    }
  }
}
