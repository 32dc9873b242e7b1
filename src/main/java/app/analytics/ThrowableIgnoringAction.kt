/*
 * Error handler that discards every throwable it receives.
 */
package app.analytics

internal object ThrowableIgnoringAction : (Throwable) -> Unit {
  override fun invoke(throwable: Throwable) {
  }
}
