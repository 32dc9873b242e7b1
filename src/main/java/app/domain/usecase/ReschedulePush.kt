/*
 * Queues one delayed background NotifyWorker run through WorkManager, and keeps at most one
 * pending run under a fixed unique name.
 */
package app.domain.usecase

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.mivotor.hiddenobjects.domain.usecase.NotifyWorker
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ReschedulePush @Inject constructor(private val context: Context) {

    companion object {
        /**
         * 86400 seconds is 24 hours.
         */
        private const val DELAY_SECONDS = 86400L
    }

    fun schedule() {
        val constraints = Constraints.Builder().apply {
            setRequiresCharging(false)
            // Once the delay has passed, the work still waits until the battery is not low, but
            // charging is not required.
            setRequiresBatteryNotLow(true)
        }.build()

        val request = OneTimeWorkRequest.Builder(NotifyWorker::class.java).apply {
            setInitialDelay(DELAY_SECONDS, TimeUnit.SECONDS)
            setConstraints(constraints)
        }.build()

        // REPLACE cancels any pending run with the same name, so each call restarts the full
        // 24-hour delay.
        WorkManager.getInstance(context).enqueueUniqueWork("push_nitifications", ExistingWorkPolicy.REPLACE, request)
    }
}
