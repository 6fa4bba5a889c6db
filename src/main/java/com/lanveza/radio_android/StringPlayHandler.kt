/*
 * Ignores its string and stops current playback by clearing the nowPlaying flag, releasing the
 * player view and MediaPlayer, and stopping the media service. Playback counts as current when
 * nowPlaying says playing or the controller reports PAUSED or PLAYING. Otherwise a short toast
 * appears. Teardown is the same whether or not RadioStationsPickerFragment is visible.
 */
package com.lanveza.radio_android

import android.widget.Toast

import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.fragments.slider.RadioStationsPickerFragment
import com.lanveza.radio_android.services.MediaService
import com.lanveza.radio_android.utils.MainPlayerView

class StringPlayHandler(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) {
        // Unlike ChannelsPlayHandler, STOPPED does not qualify here, so a stopped controller with
        // nowPlaying false shows the toast.
        if (App.nowPlaying.isPlaying || PlayerController.getCurrentState() == MediaPlayer.Companion.State.PAUSED || PlayerController.getCurrentState() == MediaPlayer.Companion.State.PLAYING) {
            val currentVisibleFragment = activity.navigation.getCurrentVisibleFragment()
            if (currentVisibleFragment !is RadioStationsPickerFragment) {
                // The also block flips isPlaying on the shared object before any resource is
                // released.
                App.nowPlaying = App.nowPlaying.also { it.isPlaying = false }
                (activity.findViewById<MainPlayerView>(R.id.playerView)).release()
                MediaPlayer.release()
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
