/*
 * Discards the string it receives and calls realmHelper.readStreams without arguments.
 */
package com.lanveza.radio_android

object AirLocationSuccessReadStreams : (String) -> Unit {
    override fun invoke(value: String) {
        App.instance.realmHelper.readStreams()
    }
}
