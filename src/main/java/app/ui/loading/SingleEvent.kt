/*
 * The loading screen's only one-shot event, GoNext, posted when loading ends.
 */
package app.ui.loading

sealed class SingleEvent {
    object GoNext : SingleEvent()
}
