/*
 * Advances podcast playback to the entry after the given one in an RPodCast playlist, acting as a
 * no-argument function that returns whether a next entry existed. After playback starts through
 * the activity, a main-thread post one second later refreshes the media service's now-playing
 * metadata.
 */
package com.lanveza.radio_android

import android.os.Handler
import android.os.Looper
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.services.MediaService

internal class PlayPodCastNextRealm(
    private val playlist: ArrayList<RPodCast>,
    private val podCast: RPodCast,
    private val mainActivity: MainActivity
) : () -> Boolean {

    companion object {


        private fun updateNowPlaying(item: RPodCast) {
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
        // If podCast is not in the list, indexOf gives -1 and index 0 is taken, so playback
        // restarts at the first item; after the last item getOrNull returns null and nothing is
        // played.
        val nextSong = playlist.getOrNull(position + 1)
        nextSong?.let {
            App.currentRPodCast = it
            mainActivity.playPodCast(it, playlist)

            Handler(Looper.getMainLooper()).postDelayed({
                run {
                    updateNowPlaying(item = nextSong)
                }
            }, 1000)


        }
        return nextSong != null
    }
}
