/*
 * Runs the Media3 session service that serves one injected MediaSession to every controller. Other
 * components drive it through the companion helpers, which send start intents with an action
 * string. onStartCommand either stops the service or (re)starts the foreground notification.
 * onCreate builds the audio focus request and sets the static myService reference. onDestroy
 * undoes that: it releases the session, stops the player, abandons focus, clears the saved
 * now-playing state and clears the reference.
 */
package com.lanveza.radio_android.services

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.annotation.OptIn
import androidx.core.app.ServiceCompat
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.lanveza.radio_android.App
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.clearNowPlaying
import com.lanveza.radio_android.services.media_notification.MusicNotificationManager
import org.koin.android.ext.android.inject

/**
 * These strings are compared against Intent.action; only ACTION_RELEASE gets its own branch in
 * onStartCommand.
 */
const val ACTION_RELEASE = "ACTION_RELEASE"
const val NOTIFICATION_ID = 1
const val ACTION_TOGGLE = "ACTION_TOGGLE"
const val ACTION_STOP = "ACTION_STOP"
const val ACTION_UPDATE_NOTIFICATION = "ACTION_UPDATE_NOTIFICATION"

class MediaService : MediaSessionService() {

    companion object {
        /**
         * Assigned at the end of onCreate and set back to null at the end of onDestroy, so it is
         * null whenever no instance is alive.
         */
        var myService: MediaService? = null

        /**
         * startService creates the service if it is not running, and onStartCommand then calls
         * stopSelf for this action.
         */
        fun release(context: Context) {
            val intent = Intent(context, MediaService::class.java)
            intent.action = ACTION_RELEASE
            context.startService(intent)
        }

        /**
         * Any action other than ACTION_RELEASE makes onStartCommand call
         * startMusicNotificationService again.
         */
        fun updateServiceNotification(context: Context) {
            val intent = Intent(context, MediaService::class.java)
            intent.action = ACTION_UPDATE_NOTIFICATION
            context.startService(intent)
        }

        /**
         * stopService matches the service by its component, so the action set on this intent has
         * no effect. STOP_FOREGROUND_DETACH leaves the notification showing but no longer tied to
         * the service.
         */
        fun stopService(context: Context, service: MediaService) {
            val intent = Intent(context, MediaService::class.java)
            intent.action = ACTION_RELEASE
            context.stopService(intent)

            ServiceCompat.stopForeground(
                service,
                ServiceCompat.STOP_FOREGROUND_DETACH,
            )
        }
    }

    /**
     * Resolved lazily through Koin; onDestroy releases this same instance.
     */
    val mediaSession: MediaSession by inject()
    val musicNotificationManager: MusicNotificationManager by inject()

    internal var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    private var playbackAttributes: AudioAttributesCompat? = null

    /**
     * Gain sends a release intent, which ends up stopping this service. Every loss releases the
     * app's focus, and transient losses also toggle the player.
     */
    @UnstableApi
    private val mOnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    release(this@MediaService)
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    MediaPlayer.releaseAudioFocusForMyApp(this@MediaService)
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    MediaPlayer.releaseAudioFocusForMyApp(this@MediaService)
                    PlayerController.togglePlayer()
                }

                // The can-duck case is handled exactly like a transient loss; the volume is not
                // lowered.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    MediaPlayer.releaseAudioFocusForMyApp(this@MediaService)
                    PlayerController.togglePlayer()
                }
            }
        }

    fun update(
        title: String?,
        nameProg: String?,
        description: String?,
        url: String?,
        isPodcast: Boolean = false
    ) {
        // A null title, program name or description becomes an empty string, while the link is
        // passed through and may be null.
        musicNotificationManager.updateForegroundNotification(
            title = title ?: "",
            progName = nameProg ?: "",
            description = description ?: "",
            link = url,
            isPodcast = isPodcast
        )
    }

    fun update(isPlaying: Boolean) {
        musicNotificationManager.updateForegroundNotificationIcons(isPlaying)
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        // The nullable cast leaves audioManager null instead of throwing if the system service is
        // unavailable.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager?

        playbackAttributes =
            AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH).build()

        // Requests full gain for media usage with speech content. If the attributes were null, the
        // early return would skip setting myService.
        focusRequest =
            AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                playbackAttributes ?: return
            ).setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(
                mOnAudioFocusChangeListener
            ).build()

        myService = this
    }

    @UnstableApi
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ACTION_RELEASE stops the service, which takes its notification down; every other start
        // intent, ACTION_UPDATE_NOTIFICATION included, (re)starts the foreground notification.
        if (intent?.action == ACTION_RELEASE) {
            stopSelf()
        } else {
            musicNotificationManager.startMusicNotificationService(this)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession {
        return mediaSession
    }

    @UnstableApi
    override fun onDestroy() {
        super.onDestroy()

        // The session is released first, and then its player is rewound to 0, paused and stopped,
        // unless it is already idle.
        mediaSession.release()
        if (mediaSession.player.playbackState != Player.STATE_IDLE) {
            mediaSession.player.seekTo(0)
            mediaSession.player.playWhenReady = false
            mediaSession.player.stop()
        }

        // Local copies let the mutable properties smart-cast to non-null for the abandon call.
        val audioManager = audioManager
        val focusRequest = focusRequest
        if (audioManager != null && focusRequest != null) {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
        }

        // On destroy only the stored player state is dropped; the other preferences stay.
        App.instance.prefs.clearNowPlaying()
        // Cleared last, so the companion reference does not outlive the destroyed service.
        myService = null
    }

}
