/*
 * Two callbacks, one for each change in whether the soft keyboard is shown.
 */
package com.mivotor.tlmutils.handlers

/** Told by [KeyboardHandler] when the soft keyboard opens or closes. */
interface KeyboardHandlerListener {
    fun onKeyboardOpened()
    fun onKeyboardClosed()
}
