/*
 * Discards its string argument and asks realmHelper to read cached streams.
 */
package com.lanveza.radio_android

object PressedReadStreamsHandler : (String) -> Unit {
    override fun invoke(value: String) {
        App.instance.realmHelper.readStreams()
    }
}
