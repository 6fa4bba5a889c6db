package com.lanveza.radio_android

/**
 * Accepts any string and does nothing with it, so invoking it has no effect.
 */
object IgnoreStringHandler : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
