/*
 * Runs background playback as a foreground service. start() packs the notification title, text and
 * channel name into extras and calls startForegroundService. onStartCommand turns them into an
 * ongoing low-priority notification, promotes itself with the media playback type and then takes a
 * partial wake lock once. stop() ends the service, and onDestroy releases that lock.
 */
package com.garsanix.dzwebview

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

// Service au premier plan qui garde l'app en vie pendant la lecture en arrière-plan,
// avec sa notification. Le Wake Lock (ci-dessous) empêche en plus la mise en veille du CPU.
class PlaybackService : Service() {
    /**
     * Created by the first successful start, reused by later ones, and reset to null in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every extra is optional: missing text becomes empty, and a missing title or channel name
        // falls back to these defaults.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "DzWebView Player"
        val text = intent?.getStringExtra(EXTRA_TEXT).orEmpty()
        val channelName = intent?.getStringExtra(EXTRA_CHANNEL) ?: "Lecture en arrière-plan"
        // Runs on every start; re-creating the channel with the same ID updates its visible name,
        // so the latest channelName is shown.
        createChannel(channelName)

        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused;
        // SINGLE_TOP delivers to MainActivity if it is already on top instead of creating another
        // copy.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_play)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        try {
            // The same NOTIFICATION_ID is used on every start, so a later start replaces the shown
            // notification instead of adding a new one; before Q the type is 0.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
            )
        } catch (_: Exception) {
            // Impossible de passer au premier plan : on ne plante pas, on s'arrête proprement.
            stopSelf()
            // Returning before the wake-lock block means a failed promotion never acquires the
            // lock.
            return START_NOT_STICKY
        }

        // This guard stops repeated starts from creating a second lock.
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DzWebView:playback")
                .apply {
                    // Not reference-counted, so a single release frees it however many times it
                    // was acquired.
                    setReferenceCounted(false)
                    // 6 * 60 * 60 * 1000 = 21,600,000 ms: the lock frees itself six hours after
                    // the first start, even if onDestroy never runs.
                    acquire(6 * 60 * 60 * 1000L)
                }
        }
        // NOT_STICKY: if the system kills the service, it is not recreated automatically.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The isHeld check matters because the six-hour timeout may already have released the
        // lock.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    private fun createChannel(channelName: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 42
        /**
         * These keys are shared by start() and onStartCommand and must stay identical on both
         * sides.
         */
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_CHANNEL = "channel"

        /**
         * startForegroundService obliges the service to call startForeground promptly, which
         * onStartCommand does before anything else or stops itself.
         */
        fun start(context: Context, title: String, text: String, channelName: String) {
            val intent = Intent(context, PlaybackService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_CHANNEL, channelName)
            try {
                context.startForegroundService(intent)
            } catch (_: Exception) {
                // sécurité : ne jamais planter si le démarrage du service échoue
            }
        }

        /**
         * If the service is running, this leads to onDestroy and the wake-lock release; otherwise
         * it has no effect.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }
    }
}
