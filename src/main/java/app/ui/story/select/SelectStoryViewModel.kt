/*
 * Supplies the story-select screen with the stories from the database and a one-shot event holding
 * the value that FirstUncompletedLevelMapper derives from the stories.
 */
package app.ui.story.select

import androidx.lifecycle.LiveData
import app.base.BaseViewModel
import app.base.SingleLiveEvent
import app.domain.usecase.FirstUncompletedLevelMapper
import app.domain.usecase.GetFirstUncompletedStoryOrderNumber
import app.domain.usecase.GetStoriesFromDB
import app.model.Story
import io.reactivex.schedulers.Schedulers

class SelectStoryViewModel(
    private val getStoriesFromDB: GetStoriesFromDB,
    getFirstUncompletedStoryOrderNumber: GetFirstUncompletedStoryOrderNumber)
    : BaseViewModel()
{
    /**
     * Lazy, so the DAO query is created only on first access.
     */
    val stories: LiveData<List<Story>> by lazy {
        getStoriesFromDB.gameDao.liveAllStories()
    }
    val currentStory = SingleLiveEvent<Int>()

    /**
     * Every emission of observeAllStories is mapped on io threads. postValue is used because
     * results arrive off the main thread. An error ends the stream without reaching currentStory.
     */
    init {
        val subscription = getFirstUncompletedStoryOrderNumber
                .gameDao
                .observeAllStories()
                .flatMap(FirstUncompletedLevelMapper(getFirstUncompletedStoryOrderNumber))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe( { currentStory.postValue(it) }, { /* errors are ignored */ } )
        compositeDisposable.add(subscription)
    }
}
