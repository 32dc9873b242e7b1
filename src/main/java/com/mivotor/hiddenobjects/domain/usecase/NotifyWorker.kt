/*
 * Shows a game reminder notification from a WorkManager background job, but only on every second
 * run, counting runs in the "scheduler" shared preferences. The init block fills the two injected
 * fields from the application component, so they are set before doWork uses them. doWork reads the
 * counter and, on even counts, logs an analytics event, builds the notification, creates its
 * channel if needed and posts it. It then always asks ReschedulePush to schedule and stores the
 * incremented count.
 */
package com.mivotor.hiddenobjects.domain.usecase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.MainActivity
import app.analytics.AnalyticsCore
import app.domain.usecase.ReschedulePush
import javax.inject.Inject
import puzzle.hidden.objects.game.R

class NotifyWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    @Inject
    lateinit var analyticsCore: AnalyticsCore

    @Inject
    lateinit var reschedulePush: ReschedulePush

    /**
     * The context is cast to BaseApplication, so the worker must receive the application context;
     * any other Context type throws ClassCastException here.
     */
    init {
        (context as BaseApplication).appComponent.inject(this)
    }

    override fun doWork(): Result {
        val prefs = context.getSharedPreferences("scheduler", Context.MODE_PRIVATE)
        // A missing key reads as 0, so the very first run shows a notification.
        val notifyCount = prefs.getInt("notify_count", 0)

        val everyN = 2
        // With everyN = 2, counts 0, 2 and 4 show a notification while 1 and 3 skip it; the
        // counter advances on every run either way.
        if (notifyCount % everyN == 0) {
            analyticsCore.sendEvent("notify_push_sent")

            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("extra_notify_push", true)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            val defaultChannel = context.getString(R.string.default_notification_channel_id)
            val msg = context.getString(R.string.notification_message)
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, defaultChannel)
            notificationBuilder.run {
                setContentTitle(context.getString(R.string.notification_title))
                setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                setSmallIcon(R.drawable.ic_notification)
                setColorized(true)
                setColor(ContextCompat.getColor(context, R.color.notification_color))
                setContentText(msg)
                setAutoCancel(true)
                setSound(alarmSound)
                setContentIntent(pendingIntent)
                setCategory(NotificationCompat.CATEGORY_CALL)
                setPriority(NotificationCompat.PRIORITY_MAX)
                setVisibility(NotificationCompat.VISIBILITY_SECRET)
                setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from Android O; because an existing channel is reused, the
            // lights, vibration and Do Not Disturb settings below apply only when the channel is
            // first created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var channel = notificationManager.getNotificationChannel(defaultChannel)
                if (channel == null) {
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    // The channel id string also serves as the user-visible channel name.
                    channel = NotificationChannel(defaultChannel, context.getString(R.string.default_notification_channel_id), importance)

                    channel.enableLights(true)
                    channel.enableVibration(true)
                    channel.setBypassDnd(true)

                    notificationManager.createNotificationChannel(channel)
                }
            }

            // The fixed id 0 makes each new notification replace one still showing.
            notificationManager.notify(0, notificationBuilder.build())
        }

        // Rescheduling happens on every run, including the runs that skip the notification.
        reschedulePush.schedule()

        // apply writes asynchronously, and success is returned without waiting for the write.
        val editor = prefs.edit()
        editor.putInt("notify_count", notifyCount + 1)
        editor.apply()

        return Result.success()
    }

    companion object
}
