/*
 * Steps podcast playback back to the entry before the given one in a PodCast playlist and returns
 * whether such an entry existed. It stores that entry as the app's current podcast and asks the
 * activity to play it with the whole playlist. One second later, if a podcast is still playing, it
 * pushes the entry's title, summary and image to the media service.
 */
package com.lanveza.radio_android

import android.os.Handler
import android.os.Looper
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.services.MediaService

internal class PlayPodCastPrevious(
    private val playlist: ArrayList<out PodCast>,
    private val podCast: PodCast,
    private val mainActivity: MainActivity
) : () -> Boolean {

    companion object {
        private fun updateNowPlaying(item: PodCast, previousSong: PodCast) {
            if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                MediaService.myService!!.update(
                    "",
                    item.title ?: "",
                    item.short ?: "",
                    previousSong.image ?: "",
                    true
                )
            }
        }

    }

    override fun invoke(): Boolean {
        val position = playlist.indexOf(podCast)
        // At index 0, or when podCast is absent (-1 - 1 = -2), getOrNull returns null and the call
        // returns false.
        val previousSong = playlist.getOrNull(position - 1)
        previousSong?.let {
            App.currentPodCast = it
            mainActivity.playPodCast(it, playlist)

            Handler(Looper.getMainLooper()).postDelayed({
                run {
                    updateNowPlaying(item = previousSong, previousSong = previousSong)
                }
            }, 1000)


        }
        return previousSong != null
    }
}
