/*
 * Declares the game's reads of levels and stories and its one write, a level result. The reads
 * come in three forms: plain blocking calls, LiveData, and RxJava Single and Flowable streams.
 */
package app.data.migrations

import androidx.lifecycle.LiveData
import app.model.Level
import app.model.LevelResults
import app.model.Story
import io.reactivex.Flowable
import io.reactivex.Single

/**
 * The game's one DAO (its queries are in the checked-in LevelDaoImpl). Plain methods block and
 * must run off the main thread.
 */
interface GameDao {
    /**
     * The return type is nullable, so callers must handle a missing level.
     */
    fun getNextLevel(levelId: Long): Level?
    fun loadLevel(levelId: Long): Level?
    fun loadLevelsByStory(storyId: Long): List<Level>
    fun loadAllStories(): List<Story>
    fun liveAllStories(): LiveData<List<Story>>
    fun observeAllStories(): Single<List<Story>>
    fun observeLevelsByStory(storyId: Long): Flowable<List<Level>>
    fun saveLevelResult(levelResults: LevelResults)
}
