/*
 * Counts a story's finished levels, meaning those with a positive userTime, and emits the count as
 * a text fraction.
 */
package app.domain.usecase

import app.data.migrations.GameDao
import io.reactivex.Single
import javax.inject.Inject

class GetCompletedLevelsCountByStory @Inject constructor(
    private val gameDao: GameDao
) {

    fun getCompletedLevelsCount(storyId: Long): Single<String> {
        return Single.fromCallable {
            val allLevels = gameDao.loadLevelsByStory(storyId)

            val completedCount = allLevels.count {
                (it.userTime ?: 0) > 0
            }
            // For example, 3 finished levels out of 10 give "3/10", and a story with no levels
            // gives "0/0".
            return@fromCallable "$completedCount/${allLevels.size}"
        }
    }
}
