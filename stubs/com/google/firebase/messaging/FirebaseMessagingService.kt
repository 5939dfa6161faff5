package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Stand-in for Firebase Cloud Messaging's service (a push service, not had here). A delivery is an
 * intent to this service: MESSAGING_EVENT with the message's fields as extras goes to
 * [onMessageReceived], NEW_TOKEN with a `token` extra to [onNewToken].
 */
open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let(::onNewToken)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}

/**
 * Stand-in for Firebase's RemoteMessage, read from the delivery's extras: `from`, the notification
 * part under `gcm.notification.title`/`.body`, and every other string extra as data.
 */
class RemoteMessage(extras: Bundle) {
    val from: String? = extras.getString("from")
    val data: Map<String, String> = extras.keySet()
        .filter { it != "from" && !it.startsWith("gcm.") && !it.startsWith("google.") }
        .mapNotNull { key -> extras.getString(key)?.let { key to it } }
        .toMap()
    val notification: Notification? = Notification(
        extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"),
    ).takeIf { it.title != null || it.body != null }

    class Notification(val title: String?, val body: String?)
}
