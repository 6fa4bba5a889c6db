/*
 * Discards its string argument and asks realmHelper to read cached channel details.
 */
package com.lanveza.radio_android

object PressedReadChannelsDetailsHandler : (String) -> Unit {
    override fun invoke(value: String) {
        App.instance.realmHelper.readChannelsDetails()
    }
}
