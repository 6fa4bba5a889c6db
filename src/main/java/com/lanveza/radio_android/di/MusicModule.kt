/*
 * Declares the Koin graph for media playback. One shared set of music audio attributes feeds one
 * shared ExoPlayer, exposed as Player, and each new MediaSession is built around that player; a
 * single MusicNotificationManager is also provided.
 */
package com.lanveza.radio_android.di

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSession
import com.lanveza.radio_android.services.media_notification.MusicNotificationManager
import org.koin.dsl.module

val appModule = module {
    // AudioAttributes
    single {
        AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
    }

    // ExoPlayer
    single<Player>{
        // Passing true lets the player manage audio focus with these attributes, and noisy
        // handling pauses playback when output becomes noisy, such as when headphones are
        // unplugged.
        ExoPlayer.Builder(get())
            .setAudioAttributes(get(), true)
            .setHandleAudioBecomingNoisy(true)
            .setTrackSelector(DefaultTrackSelector(get()))
            .build()
    }

    // MediaSession
    factory {
        // factory builds a new session on every request, so each caller gets its own session over
        // the same shared Player.
        MediaSession.Builder(get(), get())
            .build()
    }

    single{
        MusicNotificationManager(get())
    }
}
