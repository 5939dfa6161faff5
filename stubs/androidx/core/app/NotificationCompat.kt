package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

/**
 * Stand-in for androidx.core's NotificationCompat (an AAR on Google's repository only), built on
 * the framework's Notification.Builder, so that what the app posts is what the platform (and
 * Robolectric's ShadowNotificationManager) sees. Only the members the app calls.
 */
object NotificationCompat {
    const val PRIORITY_DEFAULT = 0
    const val PRIORITY_HIGH = 1

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.framework) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setGroup(groupKey: String?) = apply { builder.setGroup(groupKey) }
        fun addAction(action: Action?) = apply { if (action != null) builder.addAction(action.framework) }
        fun build(): Notification = builder.build()
    }

    abstract class Style {
        internal abstract val framework: Notification.Style
    }

    class BigTextStyle : Style() {
        override val framework = Notification.BigTextStyle()
        fun bigText(text: CharSequence?) = apply { framework.bigText(text) }
    }

    class Action private constructor(internal val framework: Notification.Action) {
        class Builder(icon: Int, title: CharSequence?, intent: PendingIntent?) {
            /**
             * The icon argument is dropped and the action gets a null icon, where the library's
             * builder keeps the given icon.
             */
            private val builder = Notification.Action.Builder(null as Icon?, title, intent)
            fun build() = Action(builder.build())
        }
    }
}
