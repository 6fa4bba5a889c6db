/*
 * Turns broadcast intents into playback commands by reading six boolean extras and running one
 * matching action. The checks run in a fixed order, so when several flags are set only the first
 * one acts. Every action works through shared state: the App object, the MediaPlayer object and
 * the static MediaService.myService instance.
 */
package com.lanveza.radio_android.utils

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.lanveza.radio_android.App
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.services.MediaService

private const val TAG = "HeadsUpNotificationActionReceiver"

class WidgetActionReceiver : BroadcastReceiver() {

    /**
     * All six flags are overwritten from the intent on each onReceive call, so nothing carries
     * over between broadcasts, and a missing extra reads as false.
     */
    private var next = false
    private var nextStream = false
    private var previous = false
    private var previousStream = false
    private var play = false
    private var close = false

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }

        next = intent.getBooleanExtra("next", false)
        nextStream = intent.getBooleanExtra("nextStream", false)
        previous = intent.getBooleanExtra("previous", false)
        previousStream = intent.getBooleanExtra("previousStream", false)
        play = intent.getBooleanExtra("play", false)
        close = intent.getBooleanExtra("close", false)

        // For example, an intent with both next and close set plays the next item and leaves the
        // service running. Next and previous do nothing when App.currentPodCast is null.
        if (next) {
            // play next
            App.currentPodCast?.let { podCast: PodCast ->
                App.mainActivity.playNext(podCast, App.currentPodCastList)
            }

        } else if (previous) {
            // play previous
            App.currentPodCast?.let { podCast: PodCast ->
                App.mainActivity.playPrevious(podCast, App.currentPodCastList)
            }

        } else if (play) {
            MediaPlayer.release()
            // toggle playback depending on the current stream state
            if (App.streamLiveData.value!!) {
                // True from the stream LiveData means playing, so this branch pauses and passes
                // false to the service's update.
                App.nowPlaying = App.nowPlaying.apply { isPlaying = false }
                MediaPlayer.toggle(false)
                MediaService.myService?.update(false)
            } else {
                App.nowPlaying = App.nowPlaying.apply { isPlaying = true }
                MediaPlayer.toggle(true)
                MediaService.myService?.update(true)
            }
        } else if (nextStream) {
            MediaPlayer.clearBuffer()
        } else if (previousStream) {
            MediaPlayer.clearBuffer()
        } else if (close) {
            App.nowPlaying = App.nowPlaying.apply { isPlaying = false }

            MediaPlayer.release()

            // Clearing the static reference turns later myService?. calls into no-ops.
            MediaService.myService?.stopSelf()
            MediaService.myService = null

            // cancel notification
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // cancelAll removes every notification this app has posted, not only the player's.
            mNotificationManager.cancelAll()

        } else {
            // Reached when no known flag is true, including intents that carry none of these
            // extras.
            Log.d("WidgetReceiver", "unknown action")
        }
    }
}
