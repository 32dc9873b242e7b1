package app.ui.select.level

import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsCore
import app.base.BaseViewModel
import app.domain.usecase.GetLevelsByStoryFromDB
import app.model.Level

class SelectLevelViewModel(
	private val getLevelsByStoryFromDB: GetLevelsByStoryFromDB,
	private val analyticsCore: AnalyticsCore
) : BaseViewModel() {

	private val levels = MutableLiveData<List<Level>>()

	fun getLevels() = levels

	private val title by lazy { MutableLiveData<ViewState.Story>() }

	/**
	 * Building this list at construction creates the lazy title right away.
	 */
	override val viewState: List<MutableLiveData<ViewState.Story>> = listOf(title)


	fun storySelected(storyId: Long, storyName: String){
		title.b(ViewState.Story(storyName))
		// Every emission from the DB replaces the whole levels list.
		getLevelsByStoryFromDB.gameDao
			.observeLevelsByStory(storyId)
			.b(j.b.x.b.b())
			.a(j.b.x.b.b())
			.a { levels ->
				getLevels().a(levels)
			}
		// Sent once for each call, whatever the DB later emits.
		analyticsCore.sendEvent("levels_clicked"){
			setProperty("set_name", storyName)
			setProperty("set_id", storyId)
		}
	}
}
