package app.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.LiveData
import io.reactivex.disposables.CompositeDisposable

/**
 * Base properties and functionality for the view models in the app.
 */
abstract class BaseViewModel : ViewModel() {

    val compositeDisposable = CompositeDisposable()

    open val viewState: List<LiveData<out BaseViewState>> = emptyList()

    /**
     * The framework calls this once, when the view model is about to be destroyed.
     */
    override fun onCleared() {
        compositeDisposable.clear()
    }
}
