/*
 * Wraps a lambda as an Observer and hands each value it receives to that lambda.
 */
package app.view.click

import androidx.lifecycle.Observer

class CallbackObserver(private val action: (Any?) -> Unit)  : Observer<Any?> {

    override fun onChanged(t: Any?) = action.invoke(t)
}
