/*
 * Logs each incoming Firebase message under the FCM-service tag, then passes it on to the base
 * service.
 */
package com.lanveza.radio_android.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFireBaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        Log.d("FCM-service", msg.toString())
        super.onMessageReceived(msg)
    }

}
