/*
 * Schedules work on the main looper, a background handler thread and an IO handler thread, and
 * returns CallJob handles that can cancel pending runs. One-shot jobs run at most once, because
 * the first run or cancel clears their active flag. Repeating jobs post themselves again after
 * each run until they are cancelled or a post fails. The object also holds an optional network
 * monitor, built once on the IO handler, which backs the connectivity check.
 */
package com.cleversolutions.basement

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.NetworkStateManager
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object CallHandler {

    /**
     * The thread is started inside apply so that its looper exists when the Handler on the next
     * line is built.
     */
    internal val handlerThread = HandlerThread("CASHandler", 10).apply { start() }
    private val handler = Handler(handlerThread.looper)
    internal val ioThread = HandlerThread("CASHandlerIO", 10).apply { start() }
    private val ioHandler = Handler(ioThread.looper)

    fun main(delayMillis: Long = 0, action: () -> Unit): CallJob {
        val job = CJob(action, mainHandler)
        // The job runs inline only when there is no delay and the caller is already on the main
        // thread. A zero delay from another thread is posted instead. After an inline run, the
        // returned job is already inactive.
        if (delayMillis < 1 && mainHandler.looper.thread === Thread.currentThread()) {
            job.run()
        } else {
            mainHandler.postDelayed(job, delayMillis)
        }
        return job
    }

    fun post(delayMillis: Long = 0, action: () -> Unit): CallJob {
        val job = CJob(action, handler)
        // This always posts, even when called from the handler thread, unlike self.
        handler.postDelayed(job, delayMillis)
        return job
    }

    fun postIO(delayMillis: Long = 0, action: () -> Unit): CallJob {
        val job = CJob(action, ioHandler)
        ioHandler.postDelayed(job, delayMillis)
        return job
    }

    // Runs on the caller thread when already on main, otherwise waits up to `timeout` seconds
    fun <T> awaitMain(timeout: Long, action: Callable<T>): T {
        return if (mainHandler.looper.thread === Thread.currentThread()) {
            action.call()
        } else {
            val task: FutureTask<T> = FutureTask(action)
            mainHandler.post(task)
            // If the action has not finished within the timeout, get throws TimeoutException.
            // Exceptions thrown by the action arrive wrapped in ExecutionException, whereas on the
            // inline path they propagate directly.
            task.get(timeout, TimeUnit.SECONDS)
        }
    }

    fun isNetworkConnected(): Boolean {
            // Until startNetworkMonitor has run, this reports the network as connected.
            return networkState?.isConnected() ?: true
        }

    private var networkState: NetworkStateManager? = null

    val mainHandler = Handler(Looper.getMainLooper())

    fun mainRepeating(milliseconds: Long, action: () -> Unit): CallJob {
        return CJobRepeating(milliseconds, action, mainHandler).apply { schedule() }
    }

    fun repeating(milliseconds: Long, action: () -> Unit): CallJob {
        return CJobRepeating(milliseconds, action, handler).apply { schedule() }
    }

    fun self(action: () -> Unit): CallJob {
        val job = CJob(action, handler)
        if (handlerThread === Thread.currentThread()) {
            job.run()
        } else {
            handler.post(job)
        }
        return job
    }

    fun startNetworkMonitor(context: Context) {
        // Only the first call builds the monitor, so later contexts are ignored.
        if (networkState == null)
            networkState = NetworkStateManager.Builder().build(context, ioHandler)
    }

    private class CJob(val action: () -> Unit, val handler: Handler)
        : CallJob, Runnable {
        val active = AtomicBoolean(true)

        override fun cancel() {
            // The callback is removed only on the first cancel; later calls do nothing.
            if (active.get()) {
                active.set(false)
                handler.removeCallbacks(this)
            }
        }

        override fun isActive(): Boolean {
            return active.get()
        }

        override fun run() {
            try {
                if (active.get()) {
                    // The flag is cleared before the action runs, so isActive is false while it
                    // runs and a cancel from inside the action is a no-op. Exceptions from the
                    // action are caught and logged.
                    active.set(false)
                    action.invoke()
                }
            } catch (e: Throwable) {
                DebugLogger.w(e, "CallHandler")
            }
        }
    }

    private class CJobRepeating(
        val delayMillis: Long,
        val action: () -> Unit,
        val handler: Handler
    ) : CallJob, Runnable {
        var active = true

        fun schedule() {
            // postDelayed returns false when the looper is quitting; the job is then marked
            // inactive, so it will not run again.
            if (!handler.postDelayed(this, delayMillis)) {
                DebugLogger.e("CallHandler repeating invalid POST")
                active = false
            }
        }

        override fun cancel() {
            if (isActive()) {
                active = false
                handler.removeCallbacks(this)
            }
        }

        override fun isActive() = active

        override fun run() {
            try {
                if (active) {
                    action.invoke()
                    // The next run is scheduled after the action finishes, so the interval counts
                    // from the end of each run. If the action throws, this line is skipped and no
                    // further run is posted.
                    schedule()
                }
            } catch (e: Throwable) {
                DebugLogger.w(e, "CallHandler")
            }
        }
    }
}
