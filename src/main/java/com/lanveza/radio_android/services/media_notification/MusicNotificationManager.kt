/*
 * Builds and refreshes the media-control notification for a radio and podcast player, drawing it
 * from custom RemoteViews layouts for the collapsed and expanded states. buildMusicNotification
 * creates a fresh builder and both layouts, then wires each button to a broadcast for
 * WidgetActionReceiver. startMusicNotificationService posts the first notification through
 * startForeground. The update methods change text, artwork and the play icon on those shared
 * layouts, then post again under the same NOTIFICATION_ID so the foreground notification is
 * replaced in place. A build must run before either update method, because the lateinit fields are
 * only assigned there.
 */
package com.lanveza.radio_android.services.media_notification

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.session.MediaSessionService
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lanveza.radio_android.App
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.R
import com.lanveza.radio_android.constants.NOTIFICATION_ID
import com.lanveza.radio_android.utils.WidgetActionReceiver

class MusicNotificationManager(private val context: Context) {
    /**
     * Builder replaced on every buildMusicNotification call; the update methods call build() on it
     * again after changing the layouts, which the builder holds as its custom views.
     */
    lateinit var notification: NotificationCompat.Builder
    /**
     * Assigned only in buildMusicNotification, so updateForegroundNotificationIcons throws
     * UninitializedPropertyAccessException if no build has run yet.
     */
    lateinit var collapsedNotificationUI: RemoteViews
    lateinit var expandedNotificationUI: RemoteViews
    /**
     * Set only when createNotificationChannel runs, which happens on API 26+ alone.
     */
    lateinit var service: NotificationManager
    /**
     * Compat wrapper used both to register the channel and to post every notification update.
     */
    private val musicNotificationManager =
        NotificationManagerCompat.from(context)

    /**
     * Channels exist only from API 26 (O); on older versions the notification needs no channel.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createMusicNotificationChannel()
        }
    }

    /**
     * Registers the same id and name that initNotification passes by default; registering an
     * existing id again does not change its importance.
     */
    private fun createMusicNotificationChannel() {
        val musicControlChannel = NotificationChannel(
            "widget_notification_channel_suspilne_app",
            "widget_notification_channel_suspilne",
            NotificationManager.IMPORTANCE_LOW
        )
        musicNotificationManager.createNotificationChannel(musicControlChannel)
    }

    @SuppressLint("NotificationPermission")
    private fun buildMusicNotification(): Notification {
        // Each call replaces the builder and, below, both layouts, so text or images set on the
        // previous layouts are lost until they are set again.
        notification = initNotification(context)

        // All six intents target the same receiver and differ only by a boolean extra, which tells
        // the receiver which button was tapped.
        val nextIntent =
            Intent(context, WidgetActionReceiver::class.java)
        val prepIntent =
            Intent(context, WidgetActionReceiver::class.java)
        val nextIntentStream =
            Intent(context, WidgetActionReceiver::class.java)
        val prepIntentStream =
            Intent(context, WidgetActionReceiver::class.java)
        val playIntent = Intent(context, WidgetActionReceiver::class.java)
        val closeIntent = Intent(context, WidgetActionReceiver::class.java)

        nextIntent.putExtra("next", true)
        nextIntentStream.putExtra("nextStream", true)
        prepIntent.putExtra("previous", true)
        prepIntentStream.putExtra("previousStream", true)
        playIntent.putExtra("play", true)
        closeIntent.putExtra("close", true)

        // Picks a layout by SDK level: 31 to 33 use v12, 34 and up use v14, anything lower uses
        // v10. For example, SDK 33 gets v12, SDK 34 gets v14 and SDK 30 gets v10.
        expandedNotificationUI = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RemoteViews(context.packageName, R.layout.expanded_widget_notification_v12)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            RemoteViews(context.packageName, R.layout.expanded_widget_notification_v14)
        } else RemoteViews(context.packageName, R.layout.expanded_widget_notification_v10)

        collapsedNotificationUI = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RemoteViews(context.packageName, R.layout.collapsed_widget_notification_v12)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            RemoteViews(context.packageName, R.layout.collapsed_widget_notification_v14)
        } else RemoteViews(context.packageName, R.layout.collapsed_widget_notification_v10)

        // Podcasts show the track-level next/previous buttons and hide the stream variants; live
        // radio does the opposite. The spacer stays visible in both cases.
        if (App.nowPlaying.isPodCast()) {
            expandedNotificationUI.setViewVisibility(R.id.next, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.nextStream, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.previous, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.previousStream, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)

            collapsedNotificationUI.setViewVisibility(R.id.next, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.nextStream, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.previous, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.previousStream, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)
        } else {
            expandedNotificationUI.setViewVisibility(R.id.next, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.nextStream, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.previous, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.previousStream, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)

            collapsedNotificationUI.setViewVisibility(R.id.next, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.nextStream, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.previous, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.previousStream, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)
        }

        val pendingIntentClick = Intent(context, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new
        // one on top of it.
        pendingIntentClick.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_IMMUTABLE is needed because apps targeting API 31+ must state whether a
        // PendingIntent is mutable.
        val mPendingIntent = PendingIntent.getActivity(
            context,
            0,
            pendingIntentClick,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Each broadcast gets its own request code, from 100 to 105. Intent equality ignores
        // extras, so with one shared code, FLAG_UPDATE_CURRENT would fold all six buttons into one
        // PendingIntent carrying the last extras written.
        val nextPendingIntent = PendingIntent.getBroadcast(
            context, 100, nextIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val playPendingIntent = PendingIntent.getBroadcast(
            context, 101, playIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val previousPendingIntent = PendingIntent.getBroadcast(
            context, 102, prepIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val nextPendingIntentStream = PendingIntent.getBroadcast(
            context, 103, nextIntentStream,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val previousPendingIntentStream = PendingIntent.getBroadcast(
            context, 104, prepIntentStream,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val closePendingIntent = PendingIntent.getBroadcast(
            context, 105, closeIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Both stream and track buttons are wired on both layouts, so flipping visibility later
        // needs no rewiring.
        expandedNotificationUI.setOnClickPendingIntent(R.id.previous, previousPendingIntent)
        expandedNotificationUI.setOnClickPendingIntent(
            R.id.previousStream,
            previousPendingIntentStream
        )

        expandedNotificationUI.setOnClickPendingIntent(R.id.play, playPendingIntent)

        expandedNotificationUI.setOnClickPendingIntent(R.id.next, nextPendingIntent)
        expandedNotificationUI.setOnClickPendingIntent(R.id.nextStream, nextPendingIntentStream)
        expandedNotificationUI.setOnClickPendingIntent(
            R.id.close, closePendingIntent
        )

        collapsedNotificationUI.setOnClickPendingIntent(R.id.previous, previousPendingIntent)
        collapsedNotificationUI.setOnClickPendingIntent(
            R.id.previousStream,
            previousPendingIntentStream
        )

        collapsedNotificationUI.setOnClickPendingIntent(R.id.play, playPendingIntent)
        collapsedNotificationUI.setOnClickPendingIntent(R.id.next, nextPendingIntent)
        collapsedNotificationUI.setOnClickPendingIntent(R.id.nextStream, nextPendingIntentStream)

        // Unlike the expanded layout, the collapsed one gets the close handler after the other
        // buttons; the order makes no difference to the result.
        collapsedNotificationUI.setOnClickPendingIntent(R.id.close, closePendingIntent)

        // setContent sets the collapsed content view to the expanded layout, and the calls below
        // replace it with the collapsed layout as the custom content view.
        notification.setContent(expandedNotificationUI)
        notification.setContentIntent(mPendingIntent)

        notification.setCustomContentView(collapsedNotificationUI)
        notification.setCustomBigContentView(expandedNotificationUI)
        // The built Notification captures the layouts as they are now; later layout changes reach
        // the user only through a new build() and notify.
        return notification.build()
    }

    /**
     * Create notification channel (Oreo or later)
     *
     * @param pContext     Context
     * @param channelId   Channel ID
     * @param channelName Channel Name
     * @return channel ID
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(
        pContext: Context,
        channelId: String,
        channelName: String
    ): String {
        // IMPORTANCE_LOW lets the notification show without sound, which suits a persistent player
        // control.
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        service = pContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)

        // Returning the id lets initNotification use the registered channel only on versions where
        // channels exist.
        return channelId
    }

    /**
     * Init notification builder
     *
     * @param pContext     Context
     * @param channelId   Channel ID
     * @param channelName Channel Name
     * @return notification builder
     */
    private fun initNotification(
        pContext: Context, channelId: String = "widget_notification_channel_suspilne_app",
        channelName: String = "widget_notification_channel_suspilne"
    ): NotificationCompat.Builder {
        // This value is replaced on API 26+ by the registered channel id.
        var channel = "Constant.sEmptyString"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel(pContext, channelId, channelName)
        }

        // Ongoing and auto-cancel are both off, so tapping the notification does not dismiss it.
        return NotificationCompat.Builder(pContext, channel)
            .setSmallIcon(R.drawable.logo2)
            .setStyle(
                NotificationCompat.BigTextStyle()
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(false)
            .setAutoCancel(false)
    }

    @SuppressLint("NotificationPermission")
    fun startMusicNotificationService(mediaSessionService: MediaSessionService) {
        // Always builds a fresh notification before going foreground, which also initialises the
        // layout fields that the update methods depend on.
        startForegroundMusicService(mediaSessionService, buildMusicNotification())
    }

    @SuppressLint("NotificationPermission")
    private fun startForegroundMusicService(
        mediaSessionService: MediaSessionService,
        notification: Notification
    ) {
        // Promotes the service using the same id that the update methods later pass to notify, so
        // updates replace this notification.
        mediaSessionService.startForeground(NOTIFICATION_ID, notification)

        // The intent names the MediaSessionService class itself rather than the running service's
        // own class.
        val intent = Intent(context, MediaSessionService::class.java)
        // From API 26, startForegroundService is the call that allows a background start as long
        // as startForeground follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    @SuppressLint("NotificationPermission")
    fun updateForegroundNotification(title: String?, progName: String?, description: String?, link: String?, isPodcast : Boolean = false) {
        // The returned Notification is discarded. The call only resets the builder and layouts so
        // the edits below begin from fresh views that carry the current podcast-or-stream button
        // state.
        buildMusicNotification()

        // Station name for the current radio type
        val appName = when (App.currentType.value) {
            // Maps App.currentType to a station name. For example, 3 gives radio_worldwide, while
            // 7 or any other unlisted value falls back to ukrainian_radio.
            0 -> {
                context.getString(R.string.ukrainian_radio)
            }

            1 -> {
                context.getString(R.string.radio_beam)
            }

            2 -> {
                context.getString(R.string.radio_culture)
            }

            3 -> {
                context.getString(R.string.radio_worldwide)
            }

            4 -> {
                context.getString(R.string.radio_vintage)
            }

            5 -> {
                context.getString(R.string.radio_tales)
            }

            6 -> {
                context.getString(R.string.radio_classic)
            }

            else -> {
                context.getString(R.string.ukrainian_radio)
            }
        }

        // The isPodcast argument overrides the visibility that buildMusicNotification derived from
        // App.nowPlaying. For podcasts the header shows the station name; for radio it shows the
        // track title instead.
        if (isPodcast) {
            expandedNotificationUI.setTextViewText(R.id.app_name, appName)

            expandedNotificationUI.setViewVisibility(R.id.next, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.nextStream, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.previous, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.previousStream, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)

            collapsedNotificationUI.setTextViewText(R.id.app_name, appName)

            collapsedNotificationUI.setViewVisibility(R.id.next, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.nextStream, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.previous, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.previousStream, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)
        } else {
            // Tales (5) and classic (6) show no title
            if (App.currentType.value != 5 && App.currentType.value != 6) {
                // A null title becomes an empty string, so the previous title never stays visible.
                expandedNotificationUI.setTextViewText(
                    R.id.app_name,
                    title ?: ""
                )
            } else {
                expandedNotificationUI.setTextViewText(R.id.app_name,"")
            }

            expandedNotificationUI.setViewVisibility(R.id.next, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.nextStream, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.previous, View.GONE)
            expandedNotificationUI.setViewVisibility(R.id.previousStream, View.VISIBLE)
            expandedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)

            if (App.currentType.value != 5 && App.currentType.value != 6) {
                collapsedNotificationUI.setTextViewText(
                    R.id.app_name,
                    title ?: ""
                )
            } else {
                collapsedNotificationUI.setTextViewText(R.id.app_name,"")
            }

            collapsedNotificationUI.setViewVisibility(R.id.next, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.nextStream, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.previous, View.GONE)
            collapsedNotificationUI.setViewVisibility(R.id.previousStream, View.VISIBLE)
            collapsedNotificationUI.setViewVisibility(R.id.sapce1, View.VISIBLE)
        }

        // progName may be null, and setTextViewText accepts null, which leaves the field empty.
        expandedNotificationUI.setTextViewText(R.id.programName, progName)
        collapsedNotificationUI.setTextViewText(R.id.programName, progName)

            // The artwork loads asynchronously; each callback updates both layouts and reposts, so
            // the image appears after the text-only notification posted at the end of this method.
            object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // When the image arrives it goes into the builder's current layouts. If a
                    // later build has replaced them, the bitmap lands on views that are no longer
                    // posted.
                    expandedNotificationUI.setImageViewBitmap(R.id.img, resource)
                    collapsedNotificationUI.setImageViewBitmap(R.id.img, resource)

                        // On API 33+ posting needs POST_NOTIFICATIONS. Without it the image stays
                        // in the layouts but no update is posted.
                        if (ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return
                        }

                    musicNotificationManager.notify(NOTIFICATION_ID, notification.build())
                }

                // Nothing is cleared here, so the layouts keep whatever bitmap they last received.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // A failed load, for example from a bad link, blanks the artwork so the
                    // previous station's image is not left showing.
                    expandedNotificationUI.setImageViewBitmap(R.id.img, null)
                    collapsedNotificationUI.setImageViewBitmap(R.id.img, null)

                        if (ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return
                        }

                    musicNotificationManager.notify(NOTIFICATION_ID, notification.build())

                    super.onLoadFailed(errorDrawable)
                }
            }.let {
                // Glide calls the target back on the main thread, so the RemoteViews are changed
                // on the same thread as the rest of this class.
                Glide
                    .with(context)
                    .asBitmap()
                    .load(link)
                    .into(it)
            }
        // Posts immediately with the new text and no artwork; one of the callbacks above reposts
        // once the image resolves.
        musicNotificationManager.notify(NOTIFICATION_ID, notification.build())
    }

    @SuppressLint("NotificationPermission")
    fun updateForegroundNotificationIcons(isPlayedNow: Boolean) {
        // true shows the pause icon, meaning the button will pause; false shows play.
        if (isPlayedNow) {
            expandedNotificationUI.setImageViewResource(
                R.id.play,
                R.drawable.icon_pause_100x100px
            )
            collapsedNotificationUI.setImageViewResource(
                R.id.play,
                R.drawable.icon_pause_100x100px
            )
        } else {
            expandedNotificationUI.setImageViewResource(
                R.id.play,
                R.drawable.icon_play_100x100px
            )
            collapsedNotificationUI.setImageViewResource(
                R.id.play,
                R.drawable.icon_play_100x100px
            )
        }

            // Without the permission the icon change stays only in the layouts, and the next
            // successful notify shows it.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

        musicNotificationManager.notify(NOTIFICATION_ID, notification.build())
    }
}
