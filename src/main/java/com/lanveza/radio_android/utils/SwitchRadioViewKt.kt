@file:JvmName("SwitchRadioViewKt")

package com.lanveza.radio_android.utils

/**
 * Milliseconds. Used both as the rotation length and as the swipe lock period.
 */
internal const val ANIMATION_DURATION = 300L
