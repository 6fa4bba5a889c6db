@file:JvmName("NowPlayingKt")

package com.lanveza.radio_android.model

import com.lanveza.radio_android.realm.RPodCast

/**
 * True only while playing with a matching stream URL and realmPodCast id; a null realmPodCast
 * gives false.
 */
fun NowPlaying.isThisNowPlaying(podCast: RPodCast): Boolean {
    return (this.isPlaying && (this.qualityStream == podCast.streamUrl)
            && ((this.realmPodCast != null) && (this.realmPodCast!!.id == podCast.id)))
}

fun NowPlaying.isThisNowPlaying(podCast: PodCast): Boolean {
    return (this.isPlaying) && (this.qualityStream == podCast.link)
            && ((this.podCast != null) && (this.podCast!!.id == podCast.id))
}
