/*
 * Singleton function object storing each received StreamsDetails through
 * realmHelper.cacheChannelsDetails.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.StreamsDetails

object PressedCacheChannelsDetailsHandler : (StreamsDetails) -> Unit {
    override fun invoke(details: StreamsDetails) {
        App.instance.realmHelper.cacheChannelsDetails(details)
    }
}
