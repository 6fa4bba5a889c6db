/*
 * Caches received Channels through realmHelper, then shows the home screen only when constructed
 * with isNeedDisplayHome true.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.model.Channels

class ChannelsCacheHandler(
    private val isNeedDisplayHome: Boolean,
    private val activity: MainActivity
) : (Channels) -> Unit {
    override fun invoke(channels: Channels) {
        // Caching runs first, so home appears after the channels are stored.
        App.instance.realmHelper.cacheChannels(channels)
        if (isNeedDisplayHome) {
            activity.navigation.displayHome()
        }
    }
}
