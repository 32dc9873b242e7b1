/*
 * Gameplay screen states: time left as text, stars as a float, and whether the hint button is
 * visible.
 */
package app.gameplay

import app.base.BaseViewState

sealed class ViewState : BaseViewState() {
    class TimeLeft(val value: String) : ViewState()
    class Stars(val value: Float) : ViewState()
    class HintButton(val visible: Boolean) : ViewState()
}
