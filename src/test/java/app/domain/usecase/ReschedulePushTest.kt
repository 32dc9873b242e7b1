/*
 * Checks, under Robolectric, the push schedule that a level start sets up.
 * GamePlayViewModel.levelSelected enqueues the unique push work that NotifyWorker runs. Each run
 * counts itself in the "scheduler" preferences and replaces itself with a fresh enqueued request,
 * and some runs post a notification whose tap opens MainActivity. runDueWork backdates the pending
 * request so WorkManager sees it as due. until keeps the main looper running while WorkManager's
 * threads finish.
 */
package app.domain.usecase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.gameplay.GamePlayViewModel
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.hiddenobjects.MainActivity
import com.mivotor.hiddenobjects.domain.usecase.NotifyWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ReschedulePushTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    private val main = shadowOf(Looper.getMainLooper())

    // The app's WorkManager starts from BaseApplication's Configuration.Provider on first use and stays in a static,
    // with the app that started it (an earlier test's, or this one's): each test's app starts its own.
    @Before
    @After
    fun releaseWorkManager() = WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance")
        .run { isAccessible = true; set(null, null) }

    @After
    fun awaitFirstStart() = FirstStart.await()

    /**
     * Blocks on the returned future. The list is empty until the level start has enqueued the
     * work.
     */
    private fun pushWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("push_nitifications").get()

    // The work was enqueued a day ago, so its 24 h delay is over: WorkManager checks the constraints and runs it (off
    // the main thread, as the app's WorkManager database wants).
    private fun runDueWork(id: UUID) = WorkManagerImpl.getInstance(app).run {
        thread {
            // 86_400_000 ms is 24 × 60 × 60 × 1000, one full day before now.
            workDatabase.workSpecDao().setPeriodStartTime(id.toString(), System.currentTimeMillis() - 86_400_000)
            rescheduleEligibleWork()
        }.join()
    }

    /** Runs the main looper on while WorkManager's threads work, until [done] */
    private fun until(done: () -> Boolean) {
        // Polls at most 1000 times, with a 5 ms sleep and a looper idle each time (about 5 s of
        // sleeping), before the test fails.
        repeat(1000) {
            if (done()) return
            Thread.sleep(5)
            main.idle()
        }
        fail("timed out")
    }

    @Test
    fun levelStartSchedulesThePushThatNotifiesEveryOtherRunAndAlwaysReschedules() {
        // battery not low
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val notificationManager = app.getSystemService(NotificationManager::class.java)

        // a level started as GamePlayFragment starts it, once the onboarding was shown
        app.getSharedPreferences("analytics", Context.MODE_PRIVATE).edit().putBoolean("onboardingShown", true).apply()
        app.appComponent.viewModelFactory.get().create(GamePlayViewModel::class.java).levelSelected(1, fromLevelsScreen = true)
        until { pushWork().isNotEmpty() }
        // WorkManager tags every request with its worker's class name, so this shows which worker
        // the unique work runs.
        assertTrue(NotifyWorker::class.java.name in pushWork().single().tags)

        // the worker runs and queues the next push in its place
        val runs = app.getSharedPreferences("scheduler", Context.MODE_PRIVATE)
        val shown = (1..3).map { run ->
            notificationManager.cancelAll()
            val before = pushWork().single().id
            runDueWork(before)
            // Both must hold. The counter alone could reach run before the next request is
            // enqueued, and a new id alone could appear before the counter is written.
            until { runs.getInt("notify_count", 0) == run &&
                pushWork().singleOrNull()?.let { it.id != before && it.state == WorkInfo.State.ENQUEUED } == true }
            shadowOf(notificationManager).allNotifications.size
        }
        // Run 1 posts one notification, run 2 none and run 3 one: every other run notifies, while
        // every run reschedules.
        assertEquals(listOf(1, 0, 1), shown)

        // Only the third run's notification is left, because cancelAll cleared the earlier ones.
        // Sending its content intent makes the shadow application record the activity it starts.
        shadowOf(notificationManager).allNotifications.single().contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("extra_notify_push", false))
    }
}
