/*
 * Base fragment that gets its dependency component by casting the activity's application to
 * BaseApplication. The cast throws for any other application type.
 */
package app.ui

import com.mivotor.hiddenobjects.BaseApplication
import app.core.di.Marker
import app.base.BaseFragment

open class GameViewModelFragment : BaseFragment<Marker>() {
    override fun appComponentDelegate(): Marker {
        return (requireActivity().application as BaseApplication).appComponent
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
