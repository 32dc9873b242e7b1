package app.base

import androidx.lifecycle.ViewModel
import c.w.m_2
import j.b.r.b

/**
 * Base properties and functionality for the view models in the app.
 */
abstract class BaseViewModel : ViewModel() {

    val compositeDisposable = b()

    init {
        m_2
    }

    /**
     * The framework calls this once, when the view model is about to be destroyed.
     */
    override fun onCleared() {
        compositeDisposable.c()
    }
}
