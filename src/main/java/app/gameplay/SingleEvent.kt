/*
 * One-shot gameplay events: a step by index, going back, or showing onboarding with a callback.
 */
package app.gameplay

sealed class SingleEvent {
    class StepEvent(val index: Int) : SingleEvent()
    object BackEvent : SingleEvent()
    class ShowOnboardingEvent(val callback: () -> Unit) : SingleEvent()
}
