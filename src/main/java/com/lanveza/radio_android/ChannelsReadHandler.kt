/*
 * Ignores its string, reloads channels via realmHelper.readChannels, then shows home only when
 * isNeedDisplayHome is true.
 */
package com.lanveza.radio_android

class ChannelsReadHandler(
    private val isNeedDisplayHome: Boolean,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        App.instance.realmHelper.readChannels()
        if (isNeedDisplayHome) {
            activity.navigation.displayHome()
        }
    }
}
