/*
 * Stand-in for androidx.core's NotificationCompat, which is served only as an AAR that Maven can't
 * compile against. Only the members the app calls; each hands on to android.app.Notification.Builder.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = -1

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

        /** A silent notification plays no sound and does not vibrate. */
        @Suppress("DEPRECATION")
        fun setSilent(silent: Boolean) = apply {
            if (silent) builder.setSound(null).setVibrate(null)
        }

        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        fun build(): Notification = builder.build()
    }
}
