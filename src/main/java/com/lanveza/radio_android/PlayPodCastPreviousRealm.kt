/*
 * Moves podcast playback to the entry before the given one in an RPodCast playlist and returns
 * whether one existed. Playback starts through the activity before the entry is stored as the
 * current RPodCast. A main-thread post one second later refreshes now-playing metadata in the
 * media service.
 */
package com.lanveza.radio_android

import android.os.Handler
import android.os.Looper
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.services.MediaService

internal class PlayPodCastPreviousRealm(
    private val playlist: ArrayList<RPodCast>,
    private val podCast: RPodCast,
    private val mainActivity: MainActivity
) : () -> Boolean {

    companion object {
        private fun updateNowPlaying(item: RPodCast) {
            // The refresh is skipped if the service is gone, or if playback stopped or left
            // podcasts during the one-second delay.
            if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                MediaService.myService!!.update(
                    "",
                    item.title ?: "",
                    item.short ?: "",
                    item.image ?: "",
                    true
                )
            }
        }
    }

    override fun invoke(): Boolean {
        val position = playlist.indexOf(podCast)
        val previousSong = playlist.getOrNull(position - 1)
        previousSong?.let {
            mainActivity.playPodCast(it, playlist)

            App.currentRPodCast = it
            Handler(Looper.getMainLooper()).postDelayed({
                run {
                    updateNowPlaying(item = previousSong)
                }
            }, 1000)
        }

        return previousSong != null
    }
}
