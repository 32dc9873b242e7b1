package app.gameplay

/**
 * Back carries no data, so it is a singleton object.
 */
sealed class SingleEvent {
    class ShowEndDialog(val index: Int) : SingleEvent()
    object Back : SingleEvent()
    class ShowOnboarding(val callback: () -> Unit) : SingleEvent()
}
