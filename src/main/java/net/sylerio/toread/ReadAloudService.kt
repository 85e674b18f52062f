/*
 * Runs narration controls as a foreground service. onCreate sets up the channel and starts
 * collecting AndroidReadAloudEngine.state on the main thread. While the state is active it reposts
 * the notification, and once the state is inactive it removes the notification and stops the
 * service. Each start command re-enters foreground with a notification built from the current
 * state, then passes its action to the engine. The notification buttons are PendingIntents that
 * start this same service, so every tap comes back through onStartCommand.
 */
package net.sylerio.toread

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that shows system playback controls while narration runs.
 *
 * The engine owns narration state; this service observes that state, mirrors it in the
 * notification (previous, play or stop, next) and stops itself once the session is no longer active.
 */
class ReadAloudService : Service() {
    /**
     * SupervisorJob stops a failing child from cancelling the scope. Main.immediate runs
     * collection on the main thread and skips redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        scope.launch {
            // An inactive state, including one already present when collection begins, tears the
            // service down. An active one only refreshes the notification.
            AndroidReadAloudEngine.state.collect { state ->
                if (state.active) updateNotification(state) else {
                    stopForegroundCompat()
                    stopSelf()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before handling the action, so every command, button taps included, keeps the
        // service in foreground as startForegroundService requires.
        startForeground(NotificationId, buildNotification(AndroidReadAloudEngine.state.value))
        // A null intent, as on a sticky restart, or a missing action matches no branch, so only
        // the notification is posted.
        when (intent?.action) {
            ActionPlay -> AndroidReadAloudEngine.play(applicationContext)
            ActionStop -> AndroidReadAloudEngine.stop()
            ActionBack -> AndroidReadAloudEngine.skip(-1)
            ActionForward -> AndroidReadAloudEngine.skip(1)
        }
        // START_STICKY lets the system recreate the service after killing it, with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(state: ReadAloudState): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // While playing, the middle button sends ActionStop with a pause icon. Otherwise it sends
        // ActionPlay with a play icon.
        val action = if (state.playing) ActionStop else ActionPlay
        val actionLabel = if (state.playing) strings.stop else strings.play
        val actionIcon = if (state.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        return NotificationCompat.Builder(this, ChannelId)
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setContentTitle(strings.readAloud)
            .setContentText(strings.readingInBackground)
            .setContentIntent(contentIntent)
            .setOngoing(state.playing)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.ic_media_previous, strings.previous, serviceIntent(ActionBack))
            .addAction(actionIcon, actionLabel, serviceIntent(action))
            .addAction(android.R.drawable.ic_media_next, strings.next, serviceIntent(ActionForward))
            .build()
    }

    private fun serviceIntent(action: String): PendingIntent {
        val intent = Intent(this, ReadAloudService::class.java).setAction(action)
        // The request code comes from the action's hash, so the three button intents stay separate
        // and FLAG_UPDATE_CURRENT replaces only the matching one.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun updateNotification(state: ReadAloudState) {
        // On API 33 and above without POST_NOTIFICATIONS, updates are skipped. runCatching
        // swallows any failure from notify.
        if (!hasNotificationPermission()) return
        runCatching { NotificationManagerCompat.from(this).notify(NotificationId, buildNotification(state)) }
    }

    private fun createNotificationChannel() {
        // Low importance posts the notification without sound. Creating an existing channel again
        // keeps that channel.
        val channel = NotificationChannel(ChannelId, strings.readAloud, NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun stopForegroundCompat() {
        // Drops the notification together with foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val ChannelId = "read_aloud"
        /**
         * startForeground and notify share this id, so each update replaces the foreground
         * notification.
         */
        private const val NotificationId = 2401
        private const val ActionPlay = "net.sylerio.toread.READ_ALOUD_PLAY"
        private const val ActionStop = "net.sylerio.toread.READ_ALOUD_STOP"
        private const val ActionBack = "net.sylerio.toread.READ_ALOUD_BACK"
        private const val ActionForward = "net.sylerio.toread.READ_ALOUD_FORWARD"
        fun start(context: Context) {
            // Sends no action, so onStartCommand only posts the foreground notification.
            ContextCompat.startForegroundService(context, Intent(context, ReadAloudService::class.java))
        }
    }
}
