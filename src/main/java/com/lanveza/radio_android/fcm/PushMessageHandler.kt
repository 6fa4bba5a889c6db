/*
 * Shows a push payload as an alert, but only when the bundle has the alert key and the activity is
 * a MainActivity.
 */
package com.lanveza.radio_android.fcm

import android.app.Activity
import android.os.Bundle

import com.lanveza.radio_android.MainActivity

class PushMessageHandler {
    companion object {

        private const val KEY_ALERT = "alert_xXx"

        fun handleMessage(message: Bundle?, activity: Activity?) {
            if (message == null) return
            if (message.containsKey(KEY_ALERT)) {
                (activity as? MainActivity)?.apply {
                    // A missing string value is shown as empty text, not null.
                    showAlert(message.getString(KEY_ALERT) ?: "")
                }
                return
            }
        }
    }
}
