/*
 * Callback contract that receives the current NowPlaying whenever the player's state changes.
 */
package com.lanveza.radio_android.interfaces

import com.lanveza.radio_android.model.NowPlaying

interface PlayerStateChanged {
    fun onPlayerStateChanged(nowPlaying: NowPlaying)
}
