/*
 * Builds ViewModels from a map of providers, keyed by ViewModel class.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

class ViewModelFactory(
        @JvmSuppressWildcards private val creators: Map<Class<out ViewModel>, Provider<ViewModel>>)
    : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // An exact class match is tried first.
        var creator: Provider<out ViewModel>? = creators[modelClass]
        if (creator == null) {
            // Fall back to the first registered class that the requested one is assignable from
            for ((key, value) in creators) {
                // The fallback takes the first match in the map's iteration order, so if several
                // classes match, the result depends on that order.
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }
        if (creator == null) {
            throw IllegalArgumentException("Unknown ViewModel class $modelClass")
        }
        try {
            // This is an unchecked cast; a provider that returns the wrong type fails only where
            // the caller uses the result.
            return creator.get() as T
        }
        catch (e: Exception) {
            // Any exception from the provider is wrapped in a RuntimeException.
            throw RuntimeException(e)
        }
    }
}
