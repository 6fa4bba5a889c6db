/*
 * Moves podcast playback to the entry after the given podcast and returns whether that entry
 * existed. The next entry becomes App.currentPodCast and is played. One second later, the media
 * service is updated with its title, short text and image, but only if the service exists and a
 * podcast is still playing.
 */
package com.lanveza.radio_android

import android.os.Handler
import android.os.Looper

import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.services.MediaService

class PlayPodCastAction(
    private val playlist: ArrayList<out PodCast?>,
    private val podCast: PodCast,
    private val activity: MainActivity
) : () -> Boolean {
    override fun invoke(): Boolean {
        // indexOf gives -1 when podCast is absent, so index 0 is tried. At the last entry, or when
        // the next entry is null, getOrNull yields null and the method returns false.
        val nextPodCast = playlist.getOrNull(playlist.indexOf(podCast) + 1)
        if (nextPodCast != null) {
            App.currentPodCast = nextPodCast
            activity.playPodCast(nextPodCast, playlist)
            // The one-second delay lets playPodCast set nowPlaying before it is checked; nulls are
            // passed on as empty strings.
            Handler(Looper.getMainLooper()).postDelayed({
                if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                    MediaService.myService!!.update(
                        "",
                        nextPodCast.title ?: "",
                        nextPodCast.short ?: "",
                        nextPodCast.image ?: "",
                        true
                    )
                }
            }, 1000)
        }
        return nextPodCast != null
    }
}
