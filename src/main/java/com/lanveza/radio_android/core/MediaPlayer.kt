/*
 * Wraps one shared ExoPlayer in a companion-object singleton, together with the play state, the
 * media kind and the last NowPlaying started. Callers go through toggle or startPlaying, which
 * read App.nowPlaying, reload the player when it differs from lastPlaying, and start MediaService
 * when MediaService.myService is null. pause then stops live streams but only pauses podcasts, so
 * streams reload on the next start while podcasts continue in place. A 100 ms handler loop reports
 * the position and a load-control hook reports the duration, both through stored callbacks, and
 * release stops the player and the loop.
 */
package com.lanveza.radio_android.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.audio.AudioAttributes
import com.lanveza.radio_android.App
import com.lanveza.radio_android.constants.TYPE_DOWNLOADED_PODCAST
import com.lanveza.radio_android.constants.TYPE_PODCAST
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.realm.getMediaFile
import com.lanveza.radio_android.services.MediaService

import java.io.File

class MediaPlayer {

    companion object {
        private var playerCurrentPositionCallback: ((seconds: Int) -> Unit)? = null
        private var playerDurationCallback: ((seconds: Int) -> Unit)? = null
        lateinit var player: ExoPlayer
        /**
         * Null until the first startPlaying that loads media; pause reads it to choose between
         * stopping and pausing.
         */
        private var type: Type? = null
        /**
         * Compared with App.nowPlaying by != (equals) to decide whether startPlaying must reload.
         */
        var lastPlaying: NowPlaying? = null

        /**
         * Reports the duration half a second after preparing, on the main thread. The milliseconds
         * are truncated to whole seconds, so 125900 ms becomes 125. A duration still unknown then
         * (a live stream, or a source not prepared yet) is reported as 0.
         */
        private val loadControl = object : DefaultLoadControl() {
            override fun onPrepared() {
                Handler(Looper.getMainLooper()).postDelayed({
                    playerDurationCallback?.let {
                        it.invoke(if (player.duration == C.TIME_UNSET) 0 else (player.duration / 1000).toInt())
                    }
                }, 500)
            }
        }

        private val mOnAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    MediaService.release(App.instance)
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    releaseAudioFocusForMyApp(App.instance)
                    PlayerController.togglePlayer(false)
                }

                // Ducking losses are handled like other transient losses: focus is abandoned
                // rather than the volume lowered.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    releaseAudioFocusForMyApp(App.instance)
                    PlayerController.togglePlayer()
                }
            }
        }

        fun releaseAudioFocusForMyApp(context: Context) {
            //AudioFocus off
            val audioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(mOnAudioFocusChangeListener)
        }

        private var state = State.STOPPED
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Re-posts itself through startWatchingAtCurrentPosition before reporting, so it repeats
         * every 100 ms until release removes it; the position is truncated to whole seconds, so
         * 61999 ms gives 61.
         */
        private val watchCurrentPosition = Runnable {
            startWatchingAtCurrentPosition(playerCurrentPositionCallback)

            if (::player.isInitialized) {
                playerCurrentPositionCallback?.invoke((player.currentPosition / 1000).toInt())
            }
        }

        /**
         * A null url only makes sure the player exists and sets attributes; nothing is loaded or
         * started. Passing true to setAudioAttributes lets ExoPlayer handle audio focus itself.
         */
        private fun initWithStream(url: String?) {
            val attributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build()
            if (!::player.isInitialized) {
                player = ExoPlayer.Builder(App.instance)
                    .setLoadControl(loadControl).build()
            }
            url?.let {
                val mediaItem = MediaItem.fromUri(it)
                // Clearing first keeps a single item, so prepare plays the new source instead of
                // queuing it after the old one.
                player.clearMediaItems()
                player.addMediaItem(mediaItem)
                player.prepare()
                player.playWhenReady = true
            }
            player.setAudioAttributes(attributes, true)
        }

        private fun initWithFile(file: File?) {
            val attributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build()
            if (!::player.isInitialized) {
                // A player first built here uses the default load control, so the delayed duration
                // report in loadControl does not run for it.
                player = ExoPlayer.Builder(App.instance).build()
            }
            player.setAudioAttributes(attributes, true)
            val uri = Uri.fromFile(file)
            val mediaItem = MediaItem.fromUri(uri)
            player.clearMediaItems()
            player.addMediaItem(mediaItem)
            player.prepare()
            player.playWhenReady = true
        }

        /**
         * Before any startPlaying, type is null, so the else branch records PAUSED. Streams are
         * stopped instead of paused, which leaves state at STOPPED so the next start loads the
         * source again.
         */
        private fun pause() {
            if (!::player.isInitialized) {
                player = ExoPlayer.Builder(App.instance)
                    .setLoadControl(loadControl).build()
            }
            if (type === Type.STREAM) {
                player.stop()
                state = State.STOPPED
            } else {
                player.playWhenReady = false
                player.playbackState
                state = State.PAUSED
            }
        }

        /**
         * Only isPlaying of the argument is used; what plays is read from App.nowPlaying in
         * startPlaying. postValue delivers the flag to observers later on the main thread.
         */
        fun toggle(nowPlaying: NowPlaying) {
            if (nowPlaying.isPlaying) {
                startPlaying()
                App.streamLiveData.postValue(true)
            } else {
                pause()
                App.streamLiveData.postValue(false)
            }
        }

        fun toggle(isPlaying: Boolean) {
            if (isPlaying) {
                startPlaying()
                App.streamLiveData.postValue(true)
            } else {
                pause()
                App.streamLiveData.postValue(false)
            }
        }
        /**
         * release sets STOPPED, so startPlaying loads the current source again even when
         * nowPlaying is unchanged.
         */
        fun clearBuffer() {
            release()
            startPlaying()
        }

        /**
         * A different nowPlaying forces release, which also drops a PAUSED state, so the resume
         * branch applies only to the same item.
         */
        fun startPlaying() {
            val currentNow = App.nowPlaying;
            if(currentNow != lastPlaying) {
                release()
            }
            if (state === State.PAUSED) {
                player.playWhenReady = true
                player.playbackState
            } else {
                // Every type except TYPE_DOWNLOADED_PODCAST, TYPE_PODCAST included, plays from its
                // qualityStream URL; downloaded podcasts play the local file taken from
                // realmPodCast.
                if (currentNow.type != TYPE_DOWNLOADED_PODCAST) {
                    state = State.PLAYING
                    lastPlaying = currentNow
                    initWithStream(currentNow.qualityStream)

                    if(MediaService.myService == null){
                        startMusicService(App.instance)
                    }
                } else {
                    val rPodCast = currentNow.realmPodCast
                    initWithFile(rPodCast?.let { it.getMediaFile() })
                    if(MediaService.myService == null){
                        startMusicService(App.instance)
                    }
                    state = State.PLAYING
                    lastPlaying = currentNow
                }
                if (currentNow.type == TYPE_PODCAST || currentNow.type == TYPE_DOWNLOADED_PODCAST) {
                    type = Type.POD_CAST
                } else {
                    type = Type.STREAM
                }
            }
        }

        private fun startMusicService(activity: Context) {
            val startIntent = Intent(activity, MediaService::class.java)
            // From Android 8.0 (API 26) the service is started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(startIntent)
            } else {
                activity.startService(startIntent)
            }
        }

        private fun isServiceRunning(context: Context): Boolean {
            val manager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if ("com.lanveza.radio_android.services.MediaService" == service.service.className) {
                    return true
                }
            }
            return false
        }

        fun init() {
            if (!::player.isInitialized) {
                player = ExoPlayer.Builder(App.instance)
                    .setLoadControl(loadControl).build()
            }
        }

        /**
         * Only stores the callback; it fires from loadControl after the next prepare, and a later
         * call replaces it.
         */
        fun getPlayerDurationInSeconds(callback: (seconds: Int) -> Unit) {
            playerDurationCallback = callback
        }

        fun getCurrentState(): State {
            return state
        }

        fun seekToSecond(seconds: Int) {
            player.seekTo((seconds * 1000).toLong())
        }

        /**
         * Each call adds another pending post of the same Runnable, so repeated calls run the loop
         * more than once per 100 ms; release removes every pending post.
         */
        fun startWatchingAtCurrentPosition(callback: ((seconds: Int) -> Unit)?) {
            playerCurrentPositionCallback = callback
            handler.postDelayed(watchCurrentPosition, 100)
        }

        /**
         * Builds the player first if needed, so stop() never reads an uninitialized lateinit.
         */
        fun release() {
            if (!::player.isInitialized) {
                player = ExoPlayer.Builder(App.instance)
                    .setLoadControl(loadControl).build()
            }
            player.stop()
            state = State.STOPPED
            handler.removeCallbacks(watchCurrentPosition)
        }

        enum class State {
            PLAYING, PAUSED, STOPPED
        }

        enum class Type {
            STREAM, POD_CAST
        }
    }
}
