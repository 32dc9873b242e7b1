/*
 * Emits the level that the DAO gives as following the given level id.
 */
package app.domain.usecase

import app.data.migrations.GameDao
import app.model.Level
import io.reactivex.Single
import javax.inject.Inject

class GetNextLevel @Inject constructor(
        private val gameDao: GameDao
) {

    fun getNextLevel(currentLevelId: Long): Single<Level> {
        return Single.fromCallable {
            // If the DAO returns null, the subscriber gets an IllegalStateException as the
            // Single's error.
            return@fromCallable gameDao.getNextLevel(currentLevelId) ?: throw IllegalStateException()
        }
    }
}
