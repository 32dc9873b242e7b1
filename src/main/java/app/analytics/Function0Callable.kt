/*
 * Adapts a Kotlin lambda with no arguments to a Callable that returns the lambda's result.
 */
package app.analytics

import java.util.concurrent.Callable

internal class Function0Callable(val action: () -> Any?) : Callable<Any?> {

  override fun call(): Any? {
    return action()
  }
}
