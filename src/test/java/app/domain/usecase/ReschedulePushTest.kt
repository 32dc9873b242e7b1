package app.domain.usecase

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import com.mivotor.hiddenobjects.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReschedulePushTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication

    // work-testing is not served at 2.7.0; as its WorkManagerTestInitHelper does, the test's WorkManager runs
    // the app's own configuration on synchronous executors with an in-memory database.
    private val workManager = Configuration.Builder(app.workManagerConfiguration)
        .setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        .let { WorkManagerImpl(app, it, WorkManagerTaskExecutor(it.taskExecutor), true) }
        .also { WorkManagerImpl.setDelegate(it) }

    @After
    fun releaseWorkManager() = WorkManagerImpl.setDelegate(null)

    @After
    fun awaitFirstStart() = FirstStart.await()

    private fun pushWork() = workManager.getWorkInfosForUniqueWork("push_nitifications").get().single()

    // The work was enqueued a day ago, so its 24 h delay is over: WorkManager checks the constraints and runs it.
    private fun runDueWork() {
        workManager.workDatabase.workSpecDao().setPeriodStartTime(pushWork().id.toString(), System.currentTimeMillis() - 86_400_000)
        workManager.rescheduleEligibleWork()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notifiesEveryOtherRunAndAlwaysReschedules() {
        // battery not low
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val notificationManager = app.getSystemService(NotificationManager::class.java)

        ReschedulePush(app).schedule()
        val shown = (1..3).map {
            notificationManager.cancelAll()
            val before = pushWork()
            runDueWork()
            val after = pushWork()
            assertEquals(WorkInfo.State.ENQUEUED, after.state)
            assertNotEquals(before.id, after.id)
            shadowOf(notificationManager).allNotifications.size
        }
        assertEquals(listOf(1, 0, 1), shown)

        shadowOf(notificationManager).allNotifications.single().contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("extra_notify_push", false))
    }
}
