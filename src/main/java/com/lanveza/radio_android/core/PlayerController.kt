/*
 * Keeps the app's shared playback state in App.nowPlaying in step with MediaPlayer and passes each
 * change to registered listeners. Each entry point edits the shared NowPlaying for a live channel,
 * an online podcast or a stored podcast. It then writes that state back to App.nowPlaying, drives
 * MediaPlayer, and notifies every callback in playerStateChangedCallbacks. Toggling a live channel
 * also asks the activity's view model for channel details to show in the media service.
 */
package com.lanveza.radio_android.core

import com.google.android.exoplayer2.ExoPlayer
import com.lanveza.radio_android.App
import com.lanveza.radio_android.BaseActivity
import com.lanveza.radio_android.constants.TYPE_DOWNLOADED_PODCAST
import com.lanveza.radio_android.constants.TYPE_PODCAST
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.StreamDetails
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.services.MediaService
import java.util.HashSet

class PlayerController {
    companion object {

        /**
         * Listeners told of every state change; because this is a HashSet, adding the same
         * listener twice still gives one call per change.
         */
        val playerStateChangedCallbacks =
            HashSet<PlayerStateChanged>()

        fun getCurrentState() = MediaPlayer.getCurrentState()

        fun getPlayer(): ExoPlayer? = MediaPlayer.player

        /**
         * Re-applies the current NowPlaying to MediaPlayer. With isNeedChange true it flips
         * isPlaying first; with false it only resends the existing state to the player and
         * listeners.
         */
        fun togglePlayer(isNeedChange: Boolean = true) {

            val radioPlayer = App.nowPlaying

            if (isNeedChange) radioPlayer.isPlaying = !radioPlayer.isPlaying

            App.nowPlaying = radioPlayer
            MediaPlayer.toggle(radioPlayer)
            sendUpdatesToCallbacks(radioPlayer)
            App.nowPlaying.isPlaying
        }

        fun startPlaying(podCast: PodCast) {

            // Switches the shared state to an online podcast that streams from the podcast link,
            // and clears realmPodCast so only one podcast source is set at a time.
            App.nowPlaying.apply {
                type = TYPE_PODCAST
                qualityStream = podCast.link.toString()
                this.podCast = podCast
                realmPodCast = null
                isPlaying = true
            }.also {
                App.nowPlaying = it
                // MediaPlayer.startPlaying takes no arguments, so the state is stored before it is
                // called, and listeners hear of it afterwards.
                MediaPlayer.startPlaying()
                sendUpdatesToCallbacks(it)
            }
        }

        fun startPlaying(realmPodCast: RPodCast) {

            // A stored podcast picks the downloaded or streamed type from isDownloaded, plays from
            // streamUrl and clears podCast.
            App.nowPlaying.apply {
                // 8 = downloaded podcast, 7 = streamed podcast
                type = if (realmPodCast.isDownloaded())
                    TYPE_DOWNLOADED_PODCAST
                else TYPE_PODCAST
                qualityStream = realmPodCast.streamUrl.toString()
                this.realmPodCast = realmPodCast
                podCast = null
                isPlaying = true
            }.also {
                App.nowPlaying = it
                MediaPlayer.startPlaying()
                sendUpdatesToCallbacks(it)
            }
        }

        /**
         * Starts, stops or switches a live channel and returns the resulting NowPlaying.
         */
        fun togglePlayer(
            type: Int, stream: String?, details: StreamDetails?, afterCustomClick: Boolean = false,
            activity: BaseActivity,
        ): NowPlaying {
            val radioPlayer = App.nowPlaying

            // Channel details are fetched only when nothing was playing, which is when this call
            // is about to start playback; the failure callback does nothing.
            if (!App.nowPlaying.isPlaying) {
                // Maps the channel index to its id; for example, 3 gives WORLDWIDE, and any index
                // outside 0 to 6 falls back to UKRAINIAN.
                val channelId = when (type) {
                    0 -> {
                        ConstantRadios.UKRAINIAN.id
                    }

                    1 -> {
                        ConstantRadios.PROMIN.id
                    }

                    2 -> {
                        ConstantRadios.CULTURE.id
                    }

                    3 -> {
                        ConstantRadios.WORLDWIDE.id
                    }

                    4 -> {
                        ConstantRadios.VINTAGE.id
                    }

                    5 -> {
                        ConstantRadios.TALES.id
                    }

                    6 -> {
                        ConstantRadios.CLASSIC.id
                    }

                    else -> {
                        ConstantRadios.UKRAINIAN.id
                    }
                }

                activity.apiViewModel.getWidgetData(channelId, {
                    // If no MediaService instance exists, the details are dropped; description is
                    // always sent empty.
                    MediaService.myService?.let { mediaService ->
                        mediaService.update(
                            title = it.ch_name,
                            nameProg = it.name,
                            description = "",
                            url = it.image
                        )
                    }
                }, {})
            }

            radioPlayer.type = type
            radioPlayer.qualityStream = stream

            // With afterCustomClick set, isPlaying is left as the caller set it; otherwise it is
            // flipped.
            if (!afterCustomClick) radioPlayer.isPlaying =
                !App.nowPlaying.isPlaying
            // A null details keeps the previous streamDetails rather than clearing them.
            if (details != null) radioPlayer.streamDetails = details

            App.nowPlaying = radioPlayer

            // MediaPlayer is released on every call, even a pause, before toggle applies the new
            // state.
            MediaPlayer.release()
            MediaPlayer.toggle(radioPlayer)
            sendUpdatesToCallbacks(radioPlayer)
            return radioPlayer
        }

        private fun sendUpdatesToCallbacks(nowPlaying: NowPlaying) {
            for (callback in playerStateChangedCallbacks) {
                callback.onPlayerStateChanged(nowPlaying)
            }
        }
    }
}
