/*
 * Returns GamePlayViewModel's timeout and tick constants unchanged, so a change to those constants
 * changes both values here.
 */
package app.gameplay

/**
 * The level timer's settings.
 */
object Timings {
    fun timerDuration(): Long = GamePlayViewModel.TIMEOUT_MILLIS

    fun tickInterval(): Long = GamePlayViewModel.TICK_MILLIS
}
