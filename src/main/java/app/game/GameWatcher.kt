package app.game

interface GameWatcher {
    /**
     * When someone wants to watch [Game] state over time
     */
    fun onTimerTick(millisUntilFinished: Long)

    /**
     * When game state changes
     */
    fun onStateChange()

    /**
     * When the [Game] timer finishes
     */
    fun onTimerFinish()

}
