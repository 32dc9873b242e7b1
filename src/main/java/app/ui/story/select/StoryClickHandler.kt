/*
 * Handles a tap on a story card in the pager. It logs a set_clicked event with the story's name
 * and id, then either opens level selection for that story or scrolls the pager to it.
 */
package app.ui.story.select

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import app.util.navigateSafely
import com.av.smoothviewpager.Smoolider.SmoothViewpager
import com.mivotor.hiddenobjects.ui.select.story.StorySelectFragment
import puzzle.hidden.objects.game.R

class StoryClickHandler(private val fragment: StorySelectFragment): (Long, Int, String) -> Unit {

    override fun invoke(storyId: Long, position: Int, storyName: String) {
        fragment.analyticsCore.sendEvent("set_clicked") {
            setProperty("set_name", storyName)
            setProperty("set_id", storyId)
        }
        // if this set is already selected
        if (position == fragment.requireView().findViewById<SmoothViewpager>(R.id.viewpager).currentItem) {
            fragment.findNavController().navigateSafely(
                    R.id.levelSelectFragment,
                    bundleOf("storyId" to storyId, "storyName" to storyName)
            )
        } else {
            fragment.requireView().findViewById<SmoothViewpager>(R.id.viewpager).setCurrentItem(position, true)
        }
    }
}
