package com.lanveza.radio_android.model

/**
 * Types 1 to 6 pick a stream; any other value falls back to ukrainian.
 */
fun Channels.getStreamWithType(type: Int): Stream? {
    return when (type) {
        1 -> promin
        2 -> culture
        3 -> worldwide
        4 -> vintage
        5 -> tales
        6 -> classic
        else -> ukrainian
    }
}
