/*
 * On a first open, stores the current app version name and code as the first version, then runs
 * the supplied callback. The flag is passed through unchanged.
 */
package app.analytics

import androidx.core.content.edit
import io.reactivex.functions.Function

internal class FirstOpenHandler(
    val core: AnalyticsCore,
    val onFirstOpen: (AnalyticsCore) -> Unit
) : Function<Boolean, Boolean> {

  override fun apply(firstOpen: Boolean): Boolean {
    if (firstOpen) {
      core.prefs.edit {
        putString("first_version", core.appVersion)
      }
      core.prefs.edit {
        putLong("first_version_code", core.appVersionCode)
      }
      onFirstOpen.invoke(core)
    }
    return firstOpen
  }
}
