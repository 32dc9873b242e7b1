package app.domain.usecase

import app.model.Story
import io.reactivex.Single
import io.reactivex.functions.Function
import javax.inject.Inject

class FirstUncompletedLevelMapper @Inject constructor(private val source: GetFirstUncompletedStoryOrderNumber) : Function<List<Story>, Single<Int?>> {

    // Emits the order number of the first story that still has uncompleted levels, or 0 if there is none
    override fun apply(stories: List<Story>): Single<Int?> {
        val sortedStories = stories.sortedWith(StoryOrderComparator())

        sortedStories.forEach {
            // Queries run synchronously on the calling thread, one per story, before any Single is
            // returned.
            val levels = source.gameDao.loadLevelsByStory(it.id)
            val completedLevelsCount = levels.count { level -> (level.userTime ?: 0) > 0 }
            // A story with no levels counts as completed (0 >= 0) and is skipped.
            val storyCompleted = completedLevelsCount >= levels.size

            if (!storyCompleted) {
                return Single.just(it.orderNumber)
            }
        }
        return Single.just(0)
    }

}
