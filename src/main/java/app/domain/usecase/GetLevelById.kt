/*
 * Wraps a single-level DAO lookup in a Single.
 */
package app.domain.usecase

import app.data.migrations.GameDao
import app.model.Level
import io.reactivex.Single
import javax.inject.Inject

class GetLevelById @Inject constructor(
    private val gameDao: GameDao
) {

    fun getLevelById(id: Long): Single<Level> {
        // The query runs only when the Single is subscribed, on the subscriber's thread.
        return Single.fromCallable {
            return@fromCallable gameDao.loadLevel(id)
        }
    }
}
