/*
 * Caches received Channels, then stops any current playback by clearing the nowPlaying flag,
 * releasing the player view and MediaPlayer, and stopping the media service. Playback counts as
 * current when nowPlaying says playing or the controller reports PAUSED or STOPPED. Otherwise only
 * a short toast appears.
 */
package com.lanveza.radio_android

import android.widget.Toast

import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.fragments.slider.RadioStationsPickerFragment
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.services.MediaService
import com.lanveza.radio_android.utils.MainPlayerView

class ChannelsPlayHandler(private val activity: MainActivity) : (Channels) -> Unit {
    override fun invoke(channels: Channels) {
        App.instance.realmHelper.cacheChannels(channels)
        // PLAYING alone does not qualify here, so with nowPlaying false and the controller
        // PLAYING, the toast branch runs.
        if (App.nowPlaying.isPlaying || PlayerController.getCurrentState() == MediaPlayer.Companion.State.PAUSED || PlayerController.getCurrentState() == MediaPlayer.Companion.State.STOPPED) {
            val currentVisibleFragment = activity.navigation.getCurrentVisibleFragment()
            // Both branches run the same teardown, whether or not RadioStationsPickerFragment is
            // the visible fragment.
            if (currentVisibleFragment !is RadioStationsPickerFragment) {
                // The also block sets isPlaying on the existing object and assigns that same
                // object back.
                App.nowPlaying = App.nowPlaying.also { it.isPlaying = false }
                (activity.findViewById<MainPlayerView>(R.id.playerView)).release()
                MediaPlayer.release()
                // Clearing myService after stopService makes later null checks skip the stop.
                if (MediaService.myService != null) {
                    MediaService.stopService(activity, MediaService.myService!!)
                    MediaService.myService = null
                }
            } else {
                App.nowPlaying = App.nowPlaying.also { it.isPlaying = false }
                (activity.findViewById<MainPlayerView>(R.id.playerView)).release()
                MediaPlayer.release()
                if (MediaService.myService != null) {
                    MediaService.stopService(activity, MediaService.myService!!)
                    MediaService.myService = null
                }
            }
        } else {
            Toast.makeText(activity, "Стрім не запущено", Toast.LENGTH_SHORT).show()
        }
    }
}
