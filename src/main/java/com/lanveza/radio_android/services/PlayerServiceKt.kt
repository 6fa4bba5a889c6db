@file:JvmName("PlayerServiceKt")

package com.lanveza.radio_android.services

/**
 * Shared by startForeground and notify, so both paths replace one notification.
 */
const val NOTIFICATION_ID = 1

const val ACTION_UPDATE_NOTIFICATION = "ACTION_UPDATE_NOTIFICATION"

const val ACTION_TOGGLE = "ACTION_TOGGLE"

const val ACTION_RELEASE = "ACTION_RELEASE"
