/*
 * Robolectric tests of a story's level list. The first walks MainActivity from the story list to
 * story 2's levels with the arguments a tap would pass, and polls with waitFor until the Rx-loaded
 * rows and covers arrive. It then saves a result to see the next row enable, taps that row into
 * gameplay, and pops back to check that the dropped screen's view model stops updating. The second
 * binds one LevelAdapter row twice while holding back its first cover load.
 */
package com.mivotor.hiddenobjects.ui.select.level

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.model.LevelResults
import app.ui.select.TransformUtil
import app.ui.select.level.LevelAdapter
import app.ui.select.level.SelectLevelViewModel
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.hiddenobjects.MainActivity
import com.willy.ratingbar.ScaleRatingBar
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import puzzle.hidden.objects.game.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LevelSelectFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication

    @After
    fun awaitFirstStart() = FirstStart.await()

    // The database and the covers load on Rx threads; the main looper takes their results.
    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of 50 ms real sleep, for the Rx threads, and 50 ms on the main looper's
        // fake clock, for what they post: about 5 s of each before the final check fails the test.
        repeat(100) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue(done())
    }

    @Test
    fun levelsOpenInTurnAndATapOpensGameplay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navController = Navigation.findNavController(activity, R.id.navHost)
        // The launch must reach the story list first, because the popBackStack at the end needs it
        // beneath the level screen.
        waitFor { navController.currentDestination?.id == R.id.storySelectFragment }
        // as a tap on the story shown does
        navController.navigate(R.id.levelSelectFragment, bundleOf("storyId" to 2L, "storyName" to "Story 2"))
        shadowOf(Looper.getMainLooper()).idle()

        // Looked up anew on each call, as rows may be rebound; a position with no laid-out holder
        // gives null, which the waits count as not ready.
        fun rows() = activity.findViewById<RecyclerView>(R.id.rvLevels).let { list ->
            (0..2).map { list.findViewHolderForAdapterPosition(it)?.itemView }
        }
        fun View.cover() = findViewById<ImageView>(R.id.ivLevelCover).drawable as BitmapDrawable?
        waitFor { rows().all { it?.cover() != null } }
        assertEquals("Story 2", activity.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(listOf("1", "2", "3"), rows().map { it!!.findViewById<TextView>(R.id.tvLevelNumber).text })
        // covers cropped from the 480x320 pictures
        rows().forEach { assertEquals(320 to 214, it!!.cover()!!.bitmap.run { width to height }) }
        assertEquals(listOf(true, false, false), rows().map { it!!.isEnabled })

        val dao = app.appComponent.gameDao.get()
        // blockingAwait returns once the io write is done, so the wait below covers only the
        // reload reaching the main looper.
        Completable.fromAction { dao.saveLevelResult(LevelResults(4, 3, 120_000)) }.subscribeOn(Schedulers.io()).blockingAwait()
        waitFor { rows()[1]?.isEnabled == true }
        assertEquals(listOf(true, true, false), rows().map { it!!.isEnabled })
        assertEquals(3f, rows()[0]!!.findViewById<ScaleRatingBar>(R.id.ratingBar).rating)
        assertEquals("1:00", rows()[0]!!.findViewById<TextView>(R.id.tvCompleteTime).text)

        // The activity's primary navigation fragment is the NavHostFragment, and the primary one
        // of its child manager is the destination on show, the level screen; it is taken here,
        // before the tap navigates away.
        val levelSelect = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!
        val viewModel = ViewModelProvider(levelSelect).get(SelectLevelViewModel::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // a row ignores clicks within a second of the last (at time 0)
        rows()[1]!!.performClick()
        assertEquals(R.id.gamePlayFragment, navController.currentDestination?.id)
        assertEquals(5L, navController.currentBackStackEntry?.arguments?.getLong("levelId"))

        // back at the stories the levels screen is gone, and its view model no longer follows the database
        navController.popBackStack(R.id.storySelectFragment, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Kept to compare by identity: a view model still following the database would post a new
        // list after the save below.
        val levels = viewModel.getLevels().value
        Completable.fromAction { dao.saveLevelResult(LevelResults(5, 2, 100_000)) }.subscribeOn(Schedulers.io()).blockingAwait()
        // Real time for the write, and any emission it causes, to reach the main looper.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(levels, viewModel.getLevels().value)
    }

    @Test
    fun aRowReboundWhileItsCoverLoadsShowsTheNewLevelsCover() {
        val levels = Single.fromCallable { app.appComponent.gameDao.get().loadLevelsByStory(2) }.subscribeOn(Schedulers.io()).blockingGet()
        val adapter = LevelAdapter(app, levels) {}
        val holder = adapter.createViewHolder(FrameLayout(app), 0)
        val loads = ArrayList<Runnable>()
        fun runLoads() { while (loads.isNotEmpty()) loads.removeAt(0).run() }
        // Every Schedulers.io() asked for from here on queues its tasks in loads instead of
        // running them, so each cover load waits for the test.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { loads += it } }
        try {
            adapter.bindViewHolder(holder, 0)
            val slowLoad = loads.removeAt(0)   // the first cover is still loading when the row is scrolled to another level
            adapter.bindViewHolder(holder, 1)
            // Level 1's load runs first and the held first load finishes late; runLoads loops
            // until the queue is empty, so tasks queued by running ones run too.
            runLoads()
            slowLoad.run()
            runLoads()
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val cover = holder.itemView.findViewById<ImageView>(R.id.ivLevelCover).drawable as BitmapDrawable
        // Level 1's cover file put through the same crop; sameAs compares size and pixels.
        val expected = TransformUtil.cropBorders(BitmapFactory.decodeFile("${app.filesDir}/${levels[1].cover}"))
        assertTrue(cover.bitmap.sameAs(expected))
    }
}
