package com.lanveza.radio_android

import android.util.Log

/**
 * Writes each received message to the debug log under the UpdateNotifError tag.
 */
object LogUpdateErrorHandler: (String) -> Unit {
    override fun invoke(message: String) {
        Log.d("UpdateNotifError", message)
    }
}
