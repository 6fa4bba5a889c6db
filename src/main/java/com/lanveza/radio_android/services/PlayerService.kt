/*
 * Runs the playback notification as a started service that no client can bind to, and sends its
 * button back to the player. The companion helpers send start intents that carry an action.
 * onStartCommand reads App.nowPlaying and then rebuilds the notification, toggles
 * PlayerController, or leaves the foreground and removes the notification. The notification's
 * button is a PendingIntent aimed back at this service with ACTION_TOGGLE, so a tap re-enters
 * onStartCommand, and a tap on the body opens MainActivity. The service runs in the foreground
 * only while something is playing.
 */
@file:JvmName("PlayerServiceKt")

package com.lanveza.radio_android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.lanveza.radio_android.App
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.R
import com.lanveza.radio_android.core.PlayerController

class PlayerService : Service() {

    companion object {

        fun updateServiceNotification(context: Context) {
            // startService creates the service if it is not running and delivers the action to
            // onStartCommand.
            context.startService(
                Intent(context, PlayerService::class.java).also {
                    it.action = ACTION_UPDATE_NOTIFICATION
                }
            )
        }

        fun release(context: Context) {
            context.startService(
                Intent(context, PlayerService::class.java).also {
                    it.action = ACTION_RELEASE
                }
            )
        }
    }

    /**
     * Returning null makes binding impossible, so start intents are the only way to drive the
     * service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nowPlaying = App.nowPlaying
        // A null intent or an unknown action matches no branch, and the service just stays
        // started.
        when (intent?.action) {
            ACTION_UPDATE_NOTIFICATION -> updateNotification(nowPlaying.isPlaying)
            ACTION_TOGGLE -> PlayerController.togglePlayer()
            ACTION_RELEASE -> stopForeground(true)
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart delivers a null intent.
        return START_STICKY
    }

    private fun updateNotification(foreground: Boolean) {
        val nowPlaying = App.nowPlaying

        val pendingIntent = Intent(this, PlayerService::class.java).let {
            it.action = ACTION_TOGGLE
            // Tapping the button starts this service with ACTION_TOGGLE, which routes to
            // PlayerController.togglePlayer.
            PendingIntent.getService(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }

        val notifyPendingIntent = Intent(this, MainActivity::class.java).let {
            it.action = Intent.ACTION_MAIN
            it.addCategory(Intent.CATEGORY_LAUNCHER)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            PendingIntent.getActivity(
                this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // API 26 and above require a channel, and creating one with an ID that already exists does
        // not add a duplicate.
        val notificationBuilder: NotificationCompat.Builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = "ID"
                val channel = NotificationChannel(
                    channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
                ).also {
                    notificationManager.createNotificationChannel(it)
                }

                NotificationCompat.Builder(this, channel.id).setColorized(true)
                    .setColor(App.actualPrimaryColor)
            } else
                NotificationCompat.Builder(this).setColorized(true).setColor(App.actualPrimaryColor)

        // The icon and label show what a tap will do: pause while playing, play while stopped.
        val imageResource = (if (nowPlaying.isPlaying) R.drawable.ic_pause_small else R.drawable.ic_play_small)
        val actionName = if (nowPlaying.isPlaying) getString(R.string.stop) else getString(R.string.play)
        // Type 4 plays a podcast; every other type shows the stream details
        val summary = when(nowPlaying.type) {
            4 -> nowPlaying.podCast?.short
            else -> nowPlaying.streamDetails?.short
        }

        // setOngoing(false) lets the user swipe the notification away once the service is no
        // longer in the foreground.
        val builder = notificationBuilder.setSmallIcon(imageResource)
            .setContentTitle(getString(R.string.app_name)).setContentText(summary)
            .addAction(
                imageResource, actionName,
                pendingIntent
            ).setStyle(
                androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0)
            ).setPriority(
                NotificationCompat.PRIORITY_LOW
            ).setOngoing(false).setContentIntent(notifyPendingIntent)

        // foreground comes from nowPlaying.isPlaying, so a playing state pins the service and its
        // notification.
        if (foreground) {
            startForeground(
                NOTIFICATION_ID, builder.build()
            )
        } else {
            // Passing false leaves the notification in place, and notify with the same
            // NOTIFICATION_ID then replaces it instead of adding a second one.
            stopForeground(false)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(
                NOTIFICATION_ID, builder.build()
            )
        }
    }
}
