/*
 * Handles Firebase Cloud Messaging callbacks: a new token is saved to FcmTokenStore, and each
 * received message becomes a system notification. Tapping it opens MainActivity with the message's
 * routing data copied in as extras. The EXTRA_ key constants are shared with
 * NotificationDeepLinkStore, which reads and strips those extras. Title and body fall back from
 * the notification payload to data fields to fixed text. The notification id comes from
 * delivery_id, so each delivery gets its own notification and PendingIntent.
 */
package ir.obtalio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives Firebase Cloud Messaging events: stores rotated tokens and shows
 * notifications for received messages.
 */
class ObtalioFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Captures the current device token when Firebase rotates or initializes it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Blank tokens are dropped inside save, so a stored token is never cleared here.
        FcmTokenStore(this).save(token)
    }

    /**
     * Shows a system notification for a received Firebase message.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The title prefers the notification payload, then the data field "title", then the app
        // name.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val body = message.notification?.body
            ?: message.data["body"]
            ?: DEFAULT_BODY
        showNotification(title, body, message.data)
    }

    /**
     * Ensures an Android 8.0+ channel and displays a high-priority notification
     * where Android permits it.
     */
    private fun showNotification(
        title: String,
        body: String,
        routingData: Map<String, String>,
    ) {
        // The channel is created before the permission check, so it exists even when posting is
        // not allowed.
        ensureNotificationChannel(this)
        // On Android 13 and later, a message is silently dropped unless POST_NOTIFICATIONS is
        // granted; older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val notificationId = createNotificationId(routingData)
        val launcherIntent = Intent(this, MainActivity::class.java).apply {
            // With SINGLE_TOP, a MainActivity already at the top receives this intent through
            // onNewIntent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPENED_FROM_NOTIFICATION, true)
            copyRoutingExtrasTo(routingData)
        }
        // The notification id is also the request code, so different ids give separate
        // PendingIntents. A repeated id has its extras replaced by FLAG_UPDATE_CURRENT, and
        // FLAG_IMMUTABLE stops the receiver from filling in the intent.
        val contentIntent = PendingIntent.getActivity(
            this,
            notificationId,
            launcherIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(contentIntent)
            .build()

        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(this).notify(notificationId, notification)
    }

    private fun Intent.copyRoutingExtrasTo(routingData: Map<String, String>) {
        // Only keys in ROUTING_DATA_KEYS are copied, trimmed, with blanks skipped; any other data
        // field is ignored.
        ROUTING_DATA_KEYS.forEach { key ->
            val value = routingData[key]?.trim()
            if (!value.isNullOrBlank()) {
                putExtra(key, value)
            }
        }
        // These two steps run after the loop, so a non-blank event_type overwrites
        // notification_type and a non-blank url overwrites target_url in the intent.
        routingData[EXTRA_EVENT_TYPE]?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { putExtra(EXTRA_NOTIFICATION_TYPE, it) }
        routingData[EXTRA_URL]?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { putExtra(EXTRA_TARGET_URL, it) }
    }

    private fun createNotificationId(routingData: Map<String, String>): Int {
        // delivery_id must be a positive Long; otherwise the current time in milliseconds is used,
        // which can differ on every message.
        val deliveryId = routingData[EXTRA_DELIVERY_ID]?.toLongOrNull()?.takeIf { it > 0L }
            ?: System.currentTimeMillis()
        // The mask keeps the low 31 bits, so the Int is never negative, and 0 becomes 1. For
        // example, delivery_id 4294967301 (2^32 + 5) maps to 5, so ids that share their low 31
        // bits collide.
        return (deliveryId and 0x7fffffff).toInt().takeIf { it != 0 } ?: 1
    }

    companion object {
        const val CHANNEL_ID = "obtalio_internal_messages"
        private const val CHANNEL_NAME = "پیام‌های کاوند"
        private const val CHANNEL_DESCRIPTION = "اعلان پیام‌های داخلی کاوند"
        private const val DEFAULT_BODY = "یک پیام داخلی جدید دریافت کردید."

        const val EXTRA_OPENED_FROM_NOTIFICATION = "ir.obtalio.app.OPENED_FROM_NOTIFICATION"
        const val EXTRA_NOTIFICATION_TYPE = "notification_type"
        const val EXTRA_EVENT_TYPE = "event_type"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_DELIVERY_ID = "delivery_id"
        const val EXTRA_THREAD_ID = "thread_id"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_TARGET_URL = "target_url"
        const val EXTRA_URL = "url"

        private val ROUTING_DATA_KEYS = listOf(
            EXTRA_NOTIFICATION_TYPE,
            EXTRA_EVENT_TYPE,
            EXTRA_EVENT_ID,
            EXTRA_DELIVERY_ID,
            EXTRA_THREAD_ID,
            EXTRA_MESSAGE_ID,
            EXTRA_TARGET_URL,
            EXTRA_URL
        )

        /**
         * Idempotently creates the high-importance channel required by Android 8.0+.
         */
        fun ensureNotificationChannel(context: Context) {
            // Calling this on every notification is allowed, because creating a channel with an
            // existing id does not duplicate it, and the system keeps the user's importance and
            // vibration settings for that channel.
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESCRIPTION
                enableVibration(true)
                // Vibration pattern in milliseconds: wait 0, vibrate 250, pause 140, vibrate 250.
                vibrationPattern = longArrayOf(0, 250, 140, 250)
                setShowBadge(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            manager.createNotificationChannel(channel)
        }
    }
}
