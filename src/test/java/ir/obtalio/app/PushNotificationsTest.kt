package ir.obtalio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Covers the messaging service end to end. Tokens travel from Firebase's cache or onNewToken into
 * FcmTokenStore and then into the endpoint registration. A data message becomes a notification
 * with its title, body, id and tap intent. The notification permission is tested both at delivery
 * and when the activity asks for it. Messages go through AppHost.deliver, which returns the tap
 * intent of the one notification it posted, and notifications are read back from
 * NotificationManager's shadow by id.
 */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val application get() = RuntimeEnvironment.getApplication()

    private val notificationManager get() = application.getSystemService(NotificationManager::class.java)

    @Before
    fun startProcess() {
        AppHost.startProcess()
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun startStoresTrimmedTokenFromFirebaseAndRegistersAgain() {
        // Firebase's part: a token that it fetched on an earlier run of this app version and keeps.
        File(application.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // The token is cached with surrounding whitespace so the test can see it stored trimmed.
        // appVersion "4" matches the app_build that the registration reports.
        application.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString(
                "|T|${application.getString(R.string.gcm_defaultSenderId)}|*",
                JSONObject()
                    .put("token", "  token-from-firebase \n")
                    .put("appVersion", "4")
                    .put("timestamp", System.currentTimeMillis())
                    .toString(),
            )
            .commit()
        val tap = AppHost.deliver(mapOf("url" to "/ui/messages/?thread=3"))!!
        val webView = AppHost.start(tap).get().findViewById<WebView>(R.id.webView)

        // The token reaches the store asynchronously, so the loop sleeps for real and idles the
        // main looper between checks. It gives up after 10 s, so the asserts below fail instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (FcmTokenStore(application).get().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // The token is stored trimmed, and the registration script sent afterwards carries the
        // same trimmed token in its JSON.
        assertEquals("token-from-firebase", FcmTokenStore(application).get())
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("/api/mobile/notification-endpoints/register/"))
        assertTrue(script.contains("\"push_token\":\"token-from-firebase\""))
    }

    @Test
    fun rotatedTokenIsStoredAndBlankOneNeverReplacesIt() {
        val service = Robolectric.setupService(ObtalioFirebaseMessagingService::class.java)

        // The rotated token is stored trimmed, and the blank one that follows does not overwrite
        // it.
        service.onNewToken(" rotated-token ")
        service.onNewToken("   ")

        assertEquals("rotated-token", FcmTokenStore(application).get())
    }

    @Test
    fun messageIsShownAndItsTapOpensMainActivityWithRoutingExtras() {
        // When both are present, event_type wins over notification_type and url wins over
        // target_url in the tap extras. delivery_id 9 becomes the notification id read below.
        val tap = AppHost.deliver(
            mapOf(
                "title" to "New message",
                "body" to "Lunch is ready",
                "notification_type" to "ignored-type",
                "event_type" to "message_created",
                "target_url" to "/ignored/",
                "url" to "/ui/messages/?thread=7",
                "message_id" to "42",
                "delivery_id" to "9",
            ),
        )!!

        val notification = shadowOf(notificationManager).getNotification(9)
        // The notification uses the service's channel, which is created with high importance.
        assertEquals(ObtalioFirebaseMessagingService.CHANNEL_ID, notification.channelId)
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lunch is ready", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(notification.channelId).importance)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(ObtalioFirebaseMessagingService.EXTRA_OPENED_FROM_NOTIFICATION, false))
        assertEquals("message_created", tap.getStringExtra("notification_type"))
        assertEquals("/ui/messages/?thread=7", tap.getStringExtra("target_url"))
        assertEquals("42", tap.getStringExtra("message_id"))
        assertEquals("9", tap.getStringExtra("delivery_id"))
    }

    @Test
    fun titleAndBodyComeFromPayloadThenDataThenDefaults() {
        // These keys give the RemoteMessage a notification part besides its data. The test expects
        // that part's title and body to win over the data keys.
        val payload = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Payload title")
            putString("gcm.notification.body", "Payload body")
            putString("title", "Data title")
            putString("body", "Data body")
            putString("delivery_id", "1")
        }
        val service = Robolectric.setupService(ObtalioFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(payload))
        AppHost.deliver(mapOf("title" to "Data title", "body" to "Data body", "delivery_id" to "2"))
        // With neither present, the title falls back to the app name and the body to the app's
        // default text.
        AppHost.deliver(mapOf("delivery_id" to "3"))

        fun text(id: Int, key: String) = shadowOf(notificationManager).getNotification(id).extras.getString(key)
        assertEquals("Payload title", text(1, Notification.EXTRA_TITLE))
        assertEquals("Payload body", text(1, Notification.EXTRA_TEXT))
        assertEquals("Data title", text(2, Notification.EXTRA_TITLE))
        assertEquals("Data body", text(2, Notification.EXTRA_TEXT))
        assertEquals(application.getString(R.string.app_name), text(3, Notification.EXTRA_TITLE))
        assertEquals("یک پیام داخلی جدید دریافت کردید.", text(3, Notification.EXTRA_TEXT))
    }

    @Test
    fun repeatedDeliveryIdReplacesItsNotificationAndOthersGetTheirOwn() {
        // 5000000000 does not fit in an Int, and its notification lands on 705032704, which is
        // 5000000000 − 2^32. The second delivery replaces the first there. 4294967296 (2^32) and
        // the negative id each still get their own notification, three in all, one of them under
        // id 1.
        AppHost.deliver(mapOf("delivery_id" to "5000000000", "body" to "first"))
        AppHost.deliver(mapOf("delivery_id" to "5000000000", "body" to "second"))
        AppHost.deliver(mapOf("delivery_id" to "4294967296"))
        AppHost.deliver(mapOf("delivery_id" to "-4", "body" to "no id"))

        val shadow = shadowOf(notificationManager)
        assertEquals(3, shadow.size())
        assertEquals("second", shadow.getNotification(705_032_704).extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(shadow.getNotification(1))
    }

    @Test
    fun messageIsDroppedWithoutNotificationPermission() {
        // Without the permission nothing is posted, yet the channel is still created.
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)

        assertNull(AppHost.deliver(mapOf("body" to "hidden")))
        assertNotNull(notificationManager.getNotificationChannel(ObtalioFirebaseMessagingService.CHANNEL_ID))
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenMissingAndAnyAnswerRegistersAgain() {
        // The permission is granted in setup, so no request is made.
        assertNull(shadowOf(AppHost.start(AppHost.launcherIntent()).get()).lastRequestedPermission)

        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = AppHost.start(AppHost.launcherIntent()).get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        val webView = activity.findViewById<WebView>(R.id.webView)
        // Gives the WebView a portal page in its history, so the registration has a page to run
        // on.
        shadowOf(webView).pushEntryToHistory("https://portal.example/ui/")
        // Even a denial triggers a registration, which reports notifications_enabled as false.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )

        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("/api/mobile/notification-endpoints/register/"))
        assertTrue(script.contains("\"notifications_enabled\":false"))
    }
}
