/*
 * Runs the screen for one timed hidden-object level, and registers itself as the game's watcher so
 * that timer ticks, time-outs and level completion call back into it. Levels are fetched through
 * use cases on the io scheduler, then startLevel decodes the level images, hands a new renderer to
 * the game view, resets the counters and restarts the timer. Time left, stars and hint-button
 * visibility go out through LiveData state, and navigation goes out as one-shot events. Hints come
 * from a rewarded ad, from an interstitial as fallback, or directly for lifetime purchasers. The
 * ad callbacks pause and resume the timer through the game's wasTimerPaused flag.
 */
package app.gameplay

import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsCore
import app.base.BaseViewModel
import app.base.SingleLiveEvent
import app.billing.BillingRepository
import app.domain.usecase.GetLevelById
import app.domain.usecase.GetNextLevel
import app.domain.usecase.ReschedulePush
import app.domain.usecase.UpdateLevel
import app.game.Game
import app.game.GameWatcher
import app.game.render.GameRenderer
import app.model.Level
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import puzzle.hidden.objects.game.R
import java.io.File
import java.util.concurrent.TimeUnit

class GamePlayViewModel(
    private val getLevelById: GetLevelById,
    private val getNextLevel: GetNextLevel,
    private val updateLevel: UpdateLevel,
    private val context: Context,
    private val analyticsCore: AnalyticsCore,
    private val game: Game,
    private val reschedulePush: ReschedulePush,
    private val billingRepository: BillingRepository
) : BaseViewModel(), GameWatcher {
    companion object {
        val TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(3)
        val TICK_MILLIS = TimeUnit.SECONDS.toMillis(1)
    }

    val level = MutableLiveData<Level>()

    /**
     * Carries one-shot navigation: BackEvent, ShowOnboardingEvent holding the deferred level
     * start, and StepEvent for the win or lose dialog.
     */
    val singleEvent = SingleLiveEvent<SingleEvent>()
    /**
     * Holds only the onboardingShown flag read and written by levelSelected.
     */
    private val prefs = context.getSharedPreferences(
        "analytics",
        Context.MODE_PRIVATE
    )
    private val timeLeft = MutableLiveData<ViewState.TimeLeft>()
    private val starsCount = MutableLiveData<ViewState.Stars>()
    private val hintButton = MutableLiveData<ViewState.HintButton>()

    override val viewState: List<MutableLiveData<out ViewState>> = listOf(timeLeft, starsCount, hintButton)

    // Set when a rewarded ad completes; the hint is granted once the ad is closed.
    private var needToShowHintObject = false

    /**
     * Registering as watcher here is what routes onStateChange, onTimerTick and onTimerFinish to
     * this view model. The initial button is visible if a rewarded ad is ready or lifetime is
     * purchased; a null purchase state counts as not purchased.
     */
    init {
        game.gameWatcher = this
        val visible = CAS.getManager()?.isAdReady(AdType.Rewarded) == true ||
                billingRepository.isLifetimePurchased() == true
        hintButton.value = ViewState.HintButton(visible)
        val adLoadCallback = object : AdLoadCallback {
            override fun onAdLoaded(format: AdType) {
                // Interstitials also enable the button because hintClick falls back to one. Once
                // shown, the button is hidden again only from the rewarded ad's onClosed.
                if (format === AdType.Rewarded || format === AdType.Interstitial) {
                    hintButton.value = ViewState.HintButton(true)
                }
                analyticsCore.sendEvent("${format}_loaded")
            }

            override fun onAdFailedToLoad(format: AdType, error: String?) {
                analyticsCore.sendEvent("${format}_failed_to_load") {
                    // A null error is sent as an empty string.
                    it["error"] = error ?: ""
                }
            }
        }
        // Without a manager nothing is registered, and the removal action below does nothing.
        val adLoadEvent = CAS.getManager()?.onAdLoadEvent
        adLoadEvent?.add(adLoadCallback)
        // The manager outlives this view model, so the callback is removed when it is cleared.
        compositeDisposable.add(Disposables.fromAction { adLoadEvent?.remove(adLoadCallback) })
    }

    /**
     * Truncates to whole minutes before rating, e.g. 95000 ms gives 95 s, then 1 minute, then 2
     * stars.
     */
    fun getCurrentStarsCount(): Float {
        val minutes = (game.userCurrentLevelTime / 1000) / 60
        return getStarsCount(minutes)
    }

    /**
     * The lookup runs on io, and the level is started on the main thread because startLevel sets
     * the game view's level. The subscription sits in compositeDisposable, so it ends when the
     * view model is cleared.
     */
    private fun realStartLevel(levelId: Long, fromLevelsScreen: Boolean = false) {
        compositeDisposable.add(
            getLevelById.getLevelById(levelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { level ->
                    startLevel(level, fromLevelsScreen)
                }
        )
    }

    /**
     * Lifetime purchasers get the hint at once with no ad. Otherwise a ready rewarded ad is shown.
     * If there is no manager or no ready rewarded ad, the chain yields null and the elvis branch
     * shows an interstitial that grants the hint when closed. If neither ad is ready, no hint is
     * granted.
     */
    fun hintClick() {
        analyticsCore.sendEvent("hint_clicked") {
            it.setProperty("hints_used", game.hintsUsed)
            it.setProperty("time", game.userCurrentLevelTime / 1000)
            it.setProperty("set_id", game.currentLevel?.storyId)
            it.setProperty("level_id", game.currentLevel?.id)
            it.setProperty("position", game.currentLevel?.orderNumber)
            it.setProperty("progress", game.currentProgress)
            it.setProperty("clicks_count", game.clicksCount)
        }
        if (billingRepository.isLifetimePurchased() == true) {
            game.useHint()
            return;
        }
        analyticsCore.sendEvent("fb_mobile_achievement_unlocked", 5)
        CAS.getManager()
            ?.takeIf { it.isAdReady(AdType.Rewarded) }
            ?.show(
                AdType.Rewarded,
                object : AdCallback {
                    // The hint is granted only if onComplete set the flag first, so closing the ad
                    // early gives nothing. resume is a no-op unless onShown had paused the timer.
                    override fun onClosed() {
                        analyticsCore.sendEvent("reward_closed")
                        resume()
                        if (needToShowHintObject) {
                            game.useHint()
                            needToShowHintObject = false
                        }
                        if (CAS.getManager()?.isAdReady(AdType.Rewarded) != true) {
                            hintButton.value = ViewState.HintButton(false)
                        }
                    }

                    override fun onClicked() {
                        analyticsCore.sendEvent("reward_clicked")
                        analyticsCore.sendEvent("fb_mobile_achievement_unlocked", 5)
                    }

                    override fun onComplete() {
                        analyticsCore.sendEvent("reward_complete")
                        needToShowHintObject = true
                    }

                    // A failed rewarded show falls back to the interstitial path, which still
                    // grants the hint on close.
                    override fun onShowFailed(message: String) {
                        showInter(true)
                        analyticsCore.sendEvent("reward_failed_to_show") {
                            it.setProperty(
                                "error",
                                message
                            )
                        }
                    }

                    // Pausing keeps the time spent watching the ad from counting against the
                    // level.
                    override fun onShown(ad: AdStatusHandler) {
                        pause()
                        analyticsCore.sendEvent("reward_shown")
                    }
                },
                null
            ) ?: showInter(true)
    }

    /**
     * Does nothing when no level is current. Any error from the next-level lookup sends the user
     * back instead of starting a level.
     */
    fun nextLevel() {
        analyticsCore.sendEvent("level_win_next_clicked")
        if (game.currentLevel != null) {
            compositeDisposable.add(
                getNextLevel.getNextLevel(game.currentLevel!!.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ level ->
                        showInter()
                        startLevel(level, false)
                    }, {
                        singleEvent.postValue(SingleEvent.BackEvent)
                    })
            )
        }
    }

    /**
     * Restarts the same level by id. Onboarding has already been flagged by then, so the level
     * starts directly.
     */
    fun retryClick() {
        analyticsCore.sendEvent("level_time_out_retry_clicked")
        game.currentLevel?.let { levelSelected(it.id, false) }
    }

    /**
     * On the first call ever, the level start is wrapped in the onboarding event. The flag is
     * written straight away, so later calls skip onboarding even if that callback never runs.
     */
    fun levelSelected(levelId: Long, fromLevelsScreen: Boolean = false) {
        val onboardingShown = prefs.getBoolean("onboardingShown", false)

        if (onboardingShown) {
            realStartLevel(levelId, fromLevelsScreen)
        } else {
            singleEvent.value = SingleEvent.ShowOnboardingEvent {
                realStartLevel(levelId, fromLevelsScreen)
            }
            prefs.edit {
                putBoolean("onboardingShown", true)
            }
        }
    }

    /**
     * For lifetime purchasers no ad is shown, and withReward grants the hint immediately. When no
     * interstitial is ready, nothing happens and no hint is granted.
     */
    private fun showInter(withReward: Boolean = false) {
        if (billingRepository.isLifetimePurchased() == true) {
            if (withReward) {
                game.useHint()
            }
            return
        }
        CAS.getManager()?.takeIf { it.isAdReady(AdType.Interstitial) }
        ?.show(AdType.Interstitial, object : AdCallback {
            // Only logs; the hint is granted from onClosed alone.
            override fun onShowFailed(message: String) {
                analyticsCore.sendEvent("inter_failed_to_show"){
                    it.setProperty("error", message)
                }
            }

            override fun onClosed() {
                resume()
                if (withReward) {
                    game.useHint()
                }
                analyticsCore.sendEvent("inter_closed")
            }

            override fun onClicked() {
                analyticsCore.sendEvent("inter_clicked")
                analyticsCore.sendEvent("fb_mobile_achievement_unlocked", 5)
            }

            override fun onComplete() {
                analyticsCore.sendEvent("inter_complete")
            }

            override fun onShown(ad: AdStatusHandler) {
                pause()
                analyticsCore.sendEvent("inter_shown")
            }
        }, null)
    }

    /**
     * From the lose popup only the time-out event is sent. Otherwise the back click and a
     * level_finished event with result "back" are logged. Both paths stop the timer before
     * leaving.
     */
    fun backClick(fromLosePopup: Boolean = false) {
        if (fromLosePopup) {
            analyticsCore.sendEvent("level_time_out_back_clicked")
        } else {
            analyticsCore.sendEvent("game_back_clicked") {
                it.setProperty("hints_used", game.hintsUsed)
                it.setProperty("time", game.userCurrentLevelTime / 1000)
                it.setProperty("set_id", game.currentLevel?.storyId)
                it.setProperty("level_id", game.currentLevel?.id)
                it.setProperty("position", game.currentLevel?.orderNumber)
                it.setProperty("progress", game.currentProgress)
                it.setProperty("clicks_count", game.clicksCount)
            }
            logLevelFinished("back")
        }
        game.cancelTimer()
        singleEvent.postValue(SingleEvent.BackEvent)
    }

    /**
     * The level_clicked event is sent only for starts coming from the levels screen; level_started
     * is sent for every start.
     */
    private fun startLevel(lvlToStart: Level, fromLevelsScreen: Boolean = false) {
        if (fromLevelsScreen) {
            analyticsCore.sendEvent("level_clicked") {
                it.setProperty("level_id", lvlToStart.id)
                it.setProperty("set_id", lvlToStart.storyId)
                it.setProperty("position", lvlToStart.orderNumber)
            }
        }

        analyticsCore.sendEvent("level_started") {
            it.setProperty("level_id", lvlToStart.id)
            it.setProperty("set_id", lvlToStart.storyId)
            it.setProperty("position", lvlToStart.orderNumber)
        }

        reschedulePush.schedule()

        // Image paths are the level's file names resolved under the app's files directory.
        val levelImage =
            BitmapFactory.decodeFile(game.context.filesDir.toString() + File.separator + lvlToStart.hiddenImage)
        val answerLevelImage =
            BitmapFactory.decodeFile(game.context.filesDir.toString() + File.separator + lvlToStart.answerImage)
        // The renderer gets the level's hidden objects and its header objects, along with the
        // game's viewport, context and vibration manager.
        val renderer = GameRenderer(
            game.viewport,
            levelImage,
            answerLevelImage,
            lvlToStart.hiddenObjects.objects,
            lvlToStart.headerHiddenObjects.objects,
            game,
            game.context,
            game.vibrateManager
        )

        game.gameView.setLevel(renderer)

        // The previous level's timer is cancelled before the new one starts, so only one countdown
        // drives the callbacks. The counters are reset for the analytics events of the new level.
        game.currentLevel = lvlToStart
        game.cancelTimer()
        game.timer.start()
        game.hintsUsed = 0
        game.clicksCount = 0
        game.currentProgress = 0
    }

    /**
     * Handled as a win. The win dialog is requested, the result is logged, and the elapsed time
     * and star count are stored on the level. The level is then saved through completeLevel on io.
     */
    override fun onStateChange() {
        val mins = (game.userCurrentLevelTime / 1000) / 60
        singleEvent.postValue(SingleEvent.StepEvent(R.id.winDialogFragment))
        logLevelFinished("win")
        analyticsCore.sendEvent("level_win_shown") {
            it.setProperty("hints_used", game.hintsUsed)
            it.setProperty("set_id", game.currentLevel?.storyId)
            it.setProperty("level_id", game.currentLevel?.id)
            it.setProperty("position", game.currentLevel?.orderNumber)
            it.setProperty("progress", game.currentProgress)
            it.setProperty("clicks_count", game.clicksCount)
        }
        game.currentLevel?.apply { userTime = game.userCurrentLevelTime }
        game.currentLevel?.apply { stars = getStarsCount(mins).toInt() }
        compositeDisposable.add(
            updateLevel.completeLevel(game.currentLevel!!)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe()
        )
    }

    /**
     * Handled as a loss. value is used rather than postValue, so this callback must arrive on the
     * main thread, as LiveData requires for setValue.
     */
    override fun onTimerFinish() {
        analyticsCore.sendEvent("level_time_out_shown") {
            it.setProperty("hints_used", game.hintsUsed)
            it.setProperty("set_id", game.currentLevel?.storyId)
            it.setProperty("level_id", game.currentLevel?.id)
            it.setProperty("position", game.currentLevel?.orderNumber)
            it.setProperty("progress", game.currentProgress)
            it.setProperty("clicks_count", game.clicksCount)
        }
        this.logLevelFinished("lose")
        singleEvent.value = SingleEvent.StepEvent(R.id.loseDialogFragment)
    }

    private fun logLevelFinished(why: String) {
        analyticsCore.sendEvent("level_finished") {
            it.setProperty("hints_used", game.hintsUsed)
            it.setProperty("time", game.userCurrentLevelTime / 1000)
            it.setProperty("set_id", game.currentLevel?.storyId)
            it.setProperty("level_id", game.currentLevel?.id)
            it.setProperty("position", game.currentLevel?.orderNumber)
            it.setProperty("result", why)
            it.setProperty("progress", game.currentProgress)
            it.setProperty("clicks_count", game.clicksCount)
        }
    }

    /**
     * Example: 125000 ms gives 125 s, so "2:05" and 3 stars. 59000 ms gives "0:59" and 1 star.
     * postValue lets ticks arrive on any thread.
     */
    override fun onTimerTick(millisUntilFinished: Long) {
        val totalSeconds = millisUntilFinished / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val string = String.format("%02d", seconds)
        timeLeft.postValue(ViewState.TimeLeft("$minutes:$string"))
        starsCount.postValue(ViewState.Stars(getStarsCount(minutes)))
    }

    // Star rating for a number of whole minutes.
    private fun getStarsCount(minutes: Long) = when {
        minutes == 0L -> 1f
        minutes == 1L -> 2f
        else -> 3f
    }

    /**
     * Records that this class paused the timer, so resume only restarts a timer it paused itself.
     */
    private fun pause() {
        game.timer.pause()
        game.wasTimerPaused = true
    }

    /**
     * Clearing the flag before resuming makes repeated close callbacks resume only once.
     */
    private fun resume() {
        if (game.wasTimerPaused) {
            game.wasTimerPaused = false
            game.timer.resume()
        }
    }
}
