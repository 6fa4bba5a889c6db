/*
 * Adds a lookup on Channels that picks one Stream by an integer type constant.
 */
package com.lanveza.radio_android.model

import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE

fun Channels.getStreamWithType(type: Int): Stream? {
    // Each known constant returns its matching stream; any other value, such as an unknown type,
    // falls back to ukrainian.
    return when (type) {
        PROMIN -> promin
        CULTURE -> culture
        WORLDWIDE -> worldwide
        VINTAGE -> vintage
        TALES -> tales
        CLASSIC -> classic
        else -> ukrainian
    }
}
