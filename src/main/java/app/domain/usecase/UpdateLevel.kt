/*
 * Saves a finished level's stars and time through the DAO. It also sends a one-time analytics
 * event once enough levels have been completed, using a counter kept in memory and a flag kept in
 * the user's preferences.
 */
package app.domain.usecase

import androidx.core.content.edit
import app.analytics.AnalyticsCore
import app.data.migrations.GameDao
import app.data.migrations.UserRepository
import app.model.Level
import app.model.LevelResults
import io.reactivex.Completable
import javax.inject.Inject

class UpdateLevel @Inject constructor(
    private val gameDao: GameDao,
    private val userRepository: UserRepository,
    private val analyticsCore: AnalyticsCore
) {

    /**
     * The counter is not saved, so it counts only calls on this instance and starts from zero
     * whenever a new instance is made.
     */
    private var levelCompletedCounter = 0

    fun completeLevel(newLevel: Level): Completable {
        return Completable.fromAction {
            // The result is saved before the event check, so the level is stored even if the
            // analytics part fails.
            gameDao.saveLevelResult(LevelResults(newLevel.id, newLevel.stars, newLevel.userTime))

            // The event is sent only once, after the second level completed in this session
            levelCompletedCounter++
            if (levelCompletedCounter >= 2 && !userRepository.prefs.getBoolean("two_levels_completed_event_sent", false)) {
                // The flag is written before the event is sent, so later calls and later sessions
                // skip the event.
                userRepository.prefs.edit { putBoolean("two_levels_completed_event_sent", true) }
                analyticsCore.sendEvent("fb_mobile_level_achieved", 5)
            }
        }
    }

}
