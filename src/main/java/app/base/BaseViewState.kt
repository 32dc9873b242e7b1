package app.base

/**
 * A piece of a screen's state that a view model publishes.
 */
abstract class BaseViewState
