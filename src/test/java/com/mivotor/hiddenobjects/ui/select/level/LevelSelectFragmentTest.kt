package com.mivotor.hiddenobjects.ui.select.level

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.model.LevelResults
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.hiddenobjects.MainActivity
import com.willy.ratingbar.ScaleRatingBar
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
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
        waitFor { navController.currentDestination?.id == R.id.storySelectFragment }
        // as a tap on the story shown does
        navController.navigate(R.id.levelSelectFragment, bundleOf("storyId" to 2L, "storyName" to "Story 2"))
        shadowOf(Looper.getMainLooper()).idle()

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
        Completable.fromAction { dao.saveLevelResult(LevelResults(4, 3, 120_000)) }.subscribeOn(Schedulers.io()).blockingAwait()
        waitFor { rows()[1]?.isEnabled == true }
        assertEquals(listOf(true, true, false), rows().map { it!!.isEnabled })
        assertEquals(3f, rows()[0]!!.findViewById<ScaleRatingBar>(R.id.ratingBar).rating)
        assertEquals("1:00", rows()[0]!!.findViewById<TextView>(R.id.tvCompleteTime).text)

        rows()[1]!!.performClick()
        assertEquals(R.id.gamePlayFragment, navController.currentDestination?.id)
        assertEquals(5L, navController.currentBackStackEntry?.arguments?.getLong("levelId"))
    }
}
