package com.lanveza.radio_android

import android.media.MediaFormat
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.services.MediaService
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Robolectric has no audio decoder: this registers a pass-through MP3 decoder (it takes the
 * stand-in's MP3 frames and outputs nothing), enough for ExoPlayer to reach READY. Host only.
 */
object AudioDecoder {
    private const val NAME = "host.audio.mpeg"

    fun register() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(NAME).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
            ).build()
        )
        // ExoPlayer keeps what it found (or did not find) for a format; an earlier test had no decoder
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, _ ->
            input.position(input.limit())
        })
    }

    /**
     * Robolectric keeps static state from the test before, where a new process starts empty: the
     * player built then (its playback thread belongs to that test, which has ended: it is stopped, so
     * that it stops loading its stream) and the players' shared state.
     */
    fun freshProcess() {
        MediaPlayer::class.java.getDeclaredField("player").run {
            isAccessible = true
            (get(null) as ExoPlayer?)?.stop()
            set(null, null)
        }
        MediaPlayer.lastPlaying = null
        // a value posted as the test before ended was never delivered, and holds back every later post
        App.streamLiveData = MutableLiveData(true)
        MediaService.myService = null
        PlayerController.playerStateChangedCallbacks.clear()
    }
}
