/*
 * Feeds a received push intent to MyFireBaseMessagingService while the process list is empty,
 * takes the one notification this leaves, and launches MainActivity with that notification's saved
 * intent. The test passes only if the newest dialog shows the push's alert_xXx extra as its
 * message.
 */
package com.lanveza.radio_android

import android.app.ActivityManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.lanveza.radio_android.fcm.MyFireBaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PushAndVersionsTest : AppTest() {
    @Test
    fun tappedPushNotificationOpensTheAppWithItsAlert() {
        val app = RuntimeEnvironment.getApplication()
        // The app is in the background when the message comes, so the messaging library shows it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        val push = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "1").putExtra("gcm.n.e", "1")
            .putExtra("gcm.n.title", "Radio").putExtra("gcm.n.body", "News")
            .putExtra("alert_xXx", "Tonight: a new programme")
        // handleIntent is called directly on a created service instance, so no messaging
        // connection is involved; the notification goes to the shadowed NotificationManager.
        Robolectric.buildService(MyFireBaseMessagingService::class.java).create().get().handleIntent(push)

        // single() fails the test if the push left no notification or more than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()

        val alert: Dialog = ShadowDialog.getLatestDialog()
        assertEquals("Tonight: a new programme", alert.findViewById<TextView>(android.R.id.message).text.toString())
    }
}
