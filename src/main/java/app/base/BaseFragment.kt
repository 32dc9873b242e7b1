/*
 * Gives each fragment a dependency component that is built on first use, an injected ViewModel
 * factory, and small view helpers. Subclasses supply appComponentDelegate, and getAppComponent
 * casts its result to whatever type the caller asks for. The view-cache flag is shared by
 * onViewCreated and onDestroyView. Because of it, clearViewCache runs on the first onViewCreated
 * and on every onDestroyView, but not on a view creation that follows a destroy.
 */
package app.base

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import java.util.HashMap

/**
 * Base fragment holding a lazily created [appComponent] and a [viewModelFactory].
 */
abstract class BaseFragment<T> : Fragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * No locking: read only from one thread; appComponentDelegate runs on first access only.
     */
    val appComponent by lazy(LazyThreadSafetyMode.NONE) { appComponentDelegate() }

    /**
     * Creates the component returned by [appComponent].
     */
    abstract fun appComponentDelegate(): T

    /**
     * Handles the device back key.
     * Default value: false
     */
    open fun onBackPressed(): Boolean = false

    /**
     * The cast is unchecked, so a wrong C fails with ClassCastException where the result is used,
     * not here. JvmName keeps this method from clashing with the getter that Kotlin generates for
     * appComponent, which has the same erased signature.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmName("appComponentAs")
    fun <C> getAppComponent(): C = appComponent as C

    /**
     * Converts dp to pixels with the current density and truncates the result: 10 dp at density
     * 2.75 gives 27.5, which becomes 27.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * inline and reified let VM's class be known at the call site. The ViewModel is scoped to this
     * fragment, so a second call returns the same instance.
     */
    inline fun <reified VM : ViewModel> viewModel(factory: ViewModelProvider.Factory): VM =
        ViewModelProvider(this, factory).get(VM::class.java)

    /**
     * False only between onDestroyView and the next onViewCreated, so the cache is not cleared
     * twice in a row.
     */
    private var needsCacheClear: Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (needsCacheClear) clearViewCache()
        needsCacheClear = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        needsCacheClear = false
        clearViewCache()
    }

    /**
     * Clears the kotlinx synthetic view cache.
     */
    open fun clearViewCache() {
        // No-op while viewCache is null.
        viewCache?.clear()
    }


    private var viewCache: HashMap<*, *>? = null
}
