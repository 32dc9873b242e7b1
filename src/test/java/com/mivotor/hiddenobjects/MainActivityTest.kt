/*
 * Starts MainActivity under Robolectric and follows its navigation graph from the loading screen
 * to story select. It checks the story pager, the route to level select, how often the stories
 * render, and the premium buy button. The main looper runs only when a test idles it, so idleUntil
 * alternates idling with real sleeps while Rx and Room work on other threads. storySelect builds
 * on idleUntil to wait for the destination, then for the pager's adapter, then for the pager's
 * delayed scroll. Each test launches a fresh activity, and FirstStart.await runs after it.
 */
package com.mivotor.hiddenobjects

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.Navigation
import app.data.migrations.LevelDaoImpl
import app.model.LevelResults
import com.av.smoothviewpager.Smoolider.SmoothViewpager
import com.mivotor.hiddenobjects.ui.select.story.StorySelectFragment
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import puzzle.hidden.objects.game.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application Robolectric creates, used for its repositories and component graph.
     */
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    @After
    fun awaitFirstStart() = FirstStart.await()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looked up on each launch, because it belongs to that activity's nav host.
        nav = Navigation.findNavController(activity, R.id.navHost)
    }

    /** Runs the main looper while worker threads go on, until [done] or 10 s. */
    private fun idleUntil(done: () -> Boolean) {
        // 201 rounds with up to 50 ms of sleep each, about 10 s; on timeout it returns silently,
        // so callers assert after it.
        for (i in 0..200) {
            // Idled before the check, so main-thread results of worker jobs are delivered first.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** The story screen that the loading screen leads to, after its pager's delayed scroll. */
    private fun storySelect(): StorySelectFragment {
        idleUntil { nav.currentDestination?.id == R.id.storySelectFragment }
        assertEquals(R.id.storySelectFragment, nav.currentDestination?.id)
        // The nav host is the activity's primary navigation fragment, and the screen on show is
        // the primary one in its child manager.
        val fragment = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.primaryNavigationFragment as StorySelectFragment
        // The adapter is set only once the stories have arrived.
        idleUntil { fragment.requireView().findViewById<SmoothViewpager>(R.id.viewpager).adapter != null }
        // 400 ms of clock lets the pager's delayed scroll run, so its position is final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return fragment
    }

    @Test
    fun startBuildsTheAppThenLoadingLeadsToStories() {
        launch()
        assertEquals(R.id.loadingFragment, nav.currentDestination!!.id)
        // the A/B story config, chosen on the first start
        idleUntil { app.userRepository.prefs.contains("story_config_filename") }
        // Either config passes; the test does not assert which one was chosen.
        assertTrue(app.userRepository.prefs.getString("story_config_filename", null) in
            setOf("cfg/stories_abtest_1230", "cfg/stories_abtest_2130"))
        storySelect()
    }

    @Test
    fun storiesShowProgressAndStartOnTheFirstUncompletedOne() {
        launch()
        // while the loading screen waits, the first story in order (Attic, order 0) gets all its levels done
        val dao = app.appComponent.gameDao.get()
        // Runs on the io scheduler and blocks until done, because Room refuses main-thread
        // queries; every level of story 4 gets results 3 and 100_000.
        Completable.fromAction {
            dao.loadLevelsByStory(4).forEach { dao.saveLevelResult(LevelResults(it.id, 3, 100_000)) }
        }.subscribeOn(Schedulers.io()).blockingAwait()
        val pager = storySelect().requireView().findViewById<SmoothViewpager>(R.id.viewpager)

        assertEquals(4, pager.adapter!!.count)
        // With story 4 (order 0) complete, the pager must move to index 1; the position is set
        // only after the query returns.
        idleUntil { pager.currentItem == 1 }   // the first story with levels to play, when its query is back
        assertEquals(1, pager.currentItem)
        // Waits until every page's progress text is filled, since the counts arrive after the
        // pages.
        idleUntil { (0 until pager.childCount).all { pager.getChildAt(it).progress().isNotEmpty() } }
        for (i in 0 until pager.childCount) {
            val page = pager.getChildAt(i)
            val name = page.findViewById<TextView>(R.id.tvStoryName).text
            // The completed story shows 3/3 and every other 0/3, each story having three levels.
            assertEquals(if (name == "Attic") "3/3" else "0/3", page.progress())
        }

        // a tap on a story to the right of the current one (pages lie left to right) scrolls to it
        (0 until pager.childCount).map { pager.getChildAt(it) }.maxByOrNull { it.left }!!.performClick()
        assertTrue(pager.currentItem > 1)
        // Tapping a page other than the current one scrolls and does not navigate.
        assertEquals(R.id.storySelectFragment, nav.currentDestination!!.id)
    }

    @Test
    fun tapOnTheCurrentStoryOpensItsLevels() {
        launch()
        val pager = storySelect().requireView().findViewById<SmoothViewpager>(R.id.viewpager)
        assertEquals(0, pager.currentItem)
        (0 until pager.childCount).map { pager.getChildAt(it) }
            .single { it.left - pager.scrollX == pager.paddingLeft }.performClick()
        assertEquals(R.id.levelSelectFragment, nav.currentDestination!!.id)
        val args = nav.currentBackStackEntry!!.arguments!!
        // Story 4, Attic, is the first story in order, so it is current on a fresh start.
        assertEquals(4L, args.getLong("storyId"))
        assertEquals("Attic", args.getString("storyName"))
    }

    @Test
    fun storiesRenderOncePerChangeAfterAReturnFromTheLevels() {
        launch()
        storySelect()
        // Goes to level select and back, so the next storySelect waits on a story screen that was
        // rebuilt.
        nav.navigate(R.id.levelSelectFragment, bundleOf("storyId" to 4L, "storyName" to "Attic"))
        shadowOf(Looper.getMainLooper()).idle()
        nav.popBackStack()
        val pager = storySelect().requireView().findViewById<SmoothViewpager>(R.id.viewpager)

        var renders = 0
        // Counts adapter replacements from here on.
        pager.addOnAdapterChangeListener { _, _, _ -> renders++ }
        (app.appComponent.gameDao.get() as LevelDaoImpl).__db.invalidationTracker.notifyObserversByTableNames("STORIES")
        idleUntil { renders > 0 }
        // One change must give exactly one render, even after the return from the levels.
        assertEquals(1, renders)
    }

    private fun View.progress() = findViewById<TextView>(R.id.tvStoryProgress).text.toString()

    @Test
    fun premiumPurchaseHidesTheBuyButtonOnlyWhenCompleted() {
        launch()
        val fragment = storySelect()
        val btnBuy = fragment.requireView().findViewById<View>(R.id.btnBuy)
        assertEquals(View.VISIBLE, btnBuy.visibility)

        // Buy opens the purchase dialog; its purchase button closes it and opens the store flow.
        btnBuy.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<AppCompatButton>(R.id.btnPurchase).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the store's flow is open and nothing has been paid
        assertFalse(dialog.isShowing)
        // Still visible, since no purchase has completed.
        assertEquals(View.VISIBLE, btnBuy.visibility)

        // the store completes the purchase (only a test can)
        assertTrue(fragment.billingRepository.billingProcessor!!.completePurchase("GPA.1234-5678"))
        // Hidden at once, with no idle, as soon as the purchase completes.
        assertEquals(View.GONE, btnBuy.visibility)
        assertTrue(fragment.billingRepository.isLifetimePurchased()!!)

        // the consume button gives the purchase back
        fragment.requireView().findViewById<View>(R.id.btnConsume).performClick()
        // After the consume click the lifetime purchase reads as not owned.
        assertFalse(fragment.billingRepository.isLifetimePurchased()!!)
    }
}
