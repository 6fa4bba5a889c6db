/*
 * Singleton function object storing each StreamsDetails it receives through
 * realmHelper.cacheChannelsDetails.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.StreamsDetails

object CacheChannelsDetailsHandler : (StreamsDetails) -> Unit {
    override fun invoke(details: StreamsDetails) {
        App.instance.realmHelper.cacheChannelsDetails(details)
    }
}
