package app.view.click

import android.view.View

/**
 * Wraps [action] as a `(View) -> Unit` function.
 *
 * @param action A function invoked with the given view.
 */
class ViewClickAction(private val action: (View) -> Unit)
    : (View) -> Unit {

    /**
     * Passes the view straight through to action.
     */
    override fun invoke(v: View) = action.invoke(v)
}
