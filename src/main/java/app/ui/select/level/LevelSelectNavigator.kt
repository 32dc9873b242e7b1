/*
 * Serves as the level-click callback: it navigates the fragment's NavController to the game play
 * destination and passes the level id in the bundle under "levelId".
 */
package app.ui.select.level

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.mivotor.hiddenobjects.ui.select.level.LevelSelectFragment
import puzzle.hidden.objects.game.R

class LevelSelectNavigator(private val fragment: LevelSelectFragment) : (Long) -> Unit {
	override fun invoke(levelId: Long) {
		val navController = fragment.findNavController()
		navController.navigate(
			R.id.gamePlayFragment,
			bundleOf(
				"levelId" to levelId
			)
		)
	}
}
