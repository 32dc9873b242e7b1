package app.gameplay

import android.view.View
import f.m.b.d.i.k_2
import h.b.k.f_2

/**
 * Click handler that ignores the clicked view.
 */
class DismissDialogAction(private val dialog: f_2) : (View) -> Unit {
    override fun invoke(view: View) {
        k_2.a(dialog)
    }
}
