/*
 * Singleton function object that hands each NewStreamsResponse it receives to
 * realmHelper.cacheStreams.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.NewStreamsResponse

object AirLocationFailureCacheStreams : (NewStreamsResponse) -> Unit {
    override fun invoke(streams: NewStreamsResponse) {
        App.instance.realmHelper.cacheStreams(streams)
    }
}
