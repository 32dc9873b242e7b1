/*
 * Builds one page view per entry of the stories list, in list order. instantiateItem inflates the
 * page, attaches it to the container and returns the view itself as its key, so isViewFromObject
 * can match by identity and destroyItem can remove that same view. The progress text is filled in
 * later, when the completed-levels query, run on the io scheduler, delivers its result on the main
 * thread.
 */
package com.mivotor.hiddenobjects.ui.select.story.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.domain.usecase.GetCompletedLevelsCountByStory
import app.model.Story
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import puzzle.hidden.objects.game.R

/**
 * One page per story: its cover, name and "done/total" levels; a tap reports the story and its page.
 */
class StoryPagerAdapter(
    private val context: Context,
    private val stories: List<Story>,
    private val getCompletedLevelsCountByStory: GetCompletedLevelsCountByStory,
    private val onStoryClick: (Long, Int, String) -> Unit
) : PagerAdapter() {

    override fun getCount(): Int = stories.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val story = stories[position]
        // The page is inflated unattached because instantiateItem must add it to the container
        // itself, which happens just before the return.
        val page = LayoutInflater.from(context).inflate(R.layout.item_story, container, false)
        page.findViewById<TextView>(R.id.tvStoryName).text = story.name
        // The cover is read from a file under the app's files directory. If decoding fails,
        // decodeFile gives null and the image stays empty.
        page.findViewById<ImageView>(R.id.ivStoryCover)
            .setImageBitmap(BitmapFactory.decodeFile(File(context.filesDir, story.cover).path))
        // The empty error handler ignores a failed query, so the progress view keeps the text from
        // its layout.
        getCompletedLevelsCountByStory.getCompletedLevelsCount(story.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page.findViewById<TextView>(R.id.tvStoryProgress).text = it }, {})
        page.setOnClickListener { onStoryClick(story.id, position, story.name) }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
