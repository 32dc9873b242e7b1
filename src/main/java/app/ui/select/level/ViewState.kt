/*
 * View state for the level screen; a Story carries the title name.
 */
package app.ui.select.level

import app.base.BaseViewState

sealed class ViewState : BaseViewState() {

	class Story(
		val name: String
	): ViewState()

}
