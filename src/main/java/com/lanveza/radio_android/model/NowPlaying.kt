/*
 * Describes what the player is handling: a live stream or a podcast, with its stream URL in
 * qualityStream. isPodCast checks type against the two podcast constants, and isLive is its
 * negation, so a null type counts as live. equals ignores isPlaying and streamDetails. The
 * isThisNowPlaying extensions, reached from Java through NowPlayingKt, match a podcast only while
 * playing.
 */
@file:JvmName("NowPlayingKt")

package com.lanveza.radio_android.model

import com.lanveza.radio_android.constants.TYPE_DOWNLOADED_PODCAST
import com.lanveza.radio_android.constants.TYPE_PODCAST
import com.lanveza.radio_android.realm.RPodCast

class NowPlaying {

    var type: Int? = null
    var qualityStream: String? = null
    var isPlaying: Boolean = false
    var streamDetails: StreamDetails? = null
    var podCast: PodCast? = null
    var realmPodCast: RPodCast? = null

    // Stream types 7 and 8 are podcasts
    fun isPodCast(): Boolean {
        return ((type != null) && ((type == TYPE_PODCAST) ||
                (type == TYPE_DOWNLOADED_PODCAST)))
    }

    fun isLive(): Boolean {
        return !isPodCast()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NowPlaying

        if (type != other.type) return false
        if (qualityStream != other.qualityStream) return false
        if (podCast != other.podCast) return false
        if (realmPodCast != other.realmPodCast) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the same four fields as equals, so equal objects hash alike.
        var result = type ?: 0
        result = 31 * result + (qualityStream?.hashCode() ?: 0)
        result = 31 * result + (podCast?.hashCode() ?: 0)
        result = 31 * result + (realmPodCast?.hashCode() ?: 0)
        return result
    }
}

fun NowPlaying.isThisNowPlaying(podCast: RPodCast): Boolean {
    // A stored podcast matches by streamUrl, while the PodCast overload below matches by link.
    // Both also require equal ids.
    return (this.isPlaying && (this.qualityStream == podCast.streamUrl)
            && ((this.realmPodCast != null) && (this.realmPodCast!!.id == podCast.id)))
}

fun NowPlaying.isThisNowPlaying(podCast: PodCast): Boolean {
    return (this.isPlaying) && (this.qualityStream == podCast.link)
            && ((this.podCast != null) && (this.podCast!!.id == podCast.id))
}
