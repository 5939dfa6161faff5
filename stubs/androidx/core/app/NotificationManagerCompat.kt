package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/** Stand-in for androidx.core's NotificationManagerCompat, on the framework's NotificationManager. */
class NotificationManagerCompat private constructor(context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()
    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)
    fun cancel(id: Int) = manager.cancel(id)

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context)
    }
}
