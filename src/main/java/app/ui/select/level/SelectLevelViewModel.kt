/*
 * Holds the title and level list for the level select screen. Selecting a story subscribes to the
 * DAO's level stream on an io thread, posts each emitted list into levels, and logs an analytics
 * event.
 */
package app.ui.select.level

import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsCore
import app.base.BaseViewModel
import app.domain.usecase.GetLevelsByStoryFromDB
import app.model.Level
import io.reactivex.schedulers.Schedulers

class SelectLevelViewModel(
	private val getLevelsByStoryFromDB: GetLevelsByStoryFromDB,
	private val analyticsCore: AnalyticsCore
) : BaseViewModel() {

	private val levels = MutableLiveData<List<Level>>()

	fun getLevels() = levels

	private val title by lazy { MutableLiveData<ViewState.Story>() }

	override val viewState: List<MutableLiveData<ViewState.Story>> = listOf(title)


	fun storySelected(storyId: Long, storyName: String){
		// The title is set with setValue, so this call belongs on the main thread; levels arrive
		// on io threads and are therefore posted.
		title.setValue(ViewState.Story(storyName))
		compositeDisposable.add(getLevelsByStoryFromDB.gameDao
			.observeLevelsByStory(storyId)
			.subscribeOn(Schedulers.io())
			.observeOn(Schedulers.io())
			.subscribe { levels ->
				getLevels().postValue(levels)
			})
		analyticsCore.sendEvent("levels_clicked"){
			setProperty("set_name", storyName)
			setProperty("set_id", storyId)
		}
	}
}
