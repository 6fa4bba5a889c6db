/*
 * Discards the string it receives and calls realmHelper.readChannelsDetails.
 */
package com.lanveza.radio_android

object ReadChannelsDetailsHandler : (String) -> Unit {
    override fun invoke(value: String) {
        App.instance.realmHelper.readChannelsDetails()
    }
}
