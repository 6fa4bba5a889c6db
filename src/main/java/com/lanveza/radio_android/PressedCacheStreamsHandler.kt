/*
 * Singleton function object passing each received NewStreamsResponse to realmHelper.cacheStreams
 * for caching.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.NewStreamsResponse

object PressedCacheStreamsHandler : (NewStreamsResponse) -> Unit {
    override fun invoke(streams: NewStreamsResponse) {
        App.instance.realmHelper.cacheStreams(streams)
    }
}
