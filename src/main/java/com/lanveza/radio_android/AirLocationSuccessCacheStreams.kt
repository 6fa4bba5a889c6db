/*
 * Singleton function object passing each NewStreamsResponse straight to realmHelper.cacheStreams,
 * storing it in the cache.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.NewStreamsResponse

object AirLocationSuccessCacheStreams : (NewStreamsResponse) -> Unit {
    override fun invoke(streams: NewStreamsResponse) {
        App.instance.realmHelper.cacheStreams(streams)
    }
}
