/*
 * Shared constants: notification channel values, codes 0 to 2, podcast type codes 7 and 8, and
 * station indices 0 to 6 that double as slider page positions.
 */
package com.lanveza.radio_android.constants

const val NOTIFICATION_CHANNEL_ID = "widget_notification_channel_suspilne_app"
const val NOTIFICATION_CHANNEL_NAME = "widget_notification_channel_suspilne"
const val NOTIFICATION_ID = 178
const val ACC = 0
const val SQ = 1
const val HQ = 2
const val TYPE_PODCAST = 7
const val TYPE_DOWNLOADED_PODCAST = 8
const val UKRAINIAN = 0
const val PROMIN = 1
const val CULTURE = 2
const val WORLDWIDE = 3
const val VINTAGE = 4
const val TALES = 5
const val CLASSIC = 6
