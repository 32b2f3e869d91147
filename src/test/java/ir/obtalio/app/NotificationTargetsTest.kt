package ir.obtalio.app

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Follows a notification tap to the page it points at. AppHost.deliver has the messaging service
 * post a notification and returns its tap intent. The started activity is expected to load the
 * target, detour through login when needed, highlight the message and then clear the stored
 * target. The remaining tests call NotificationDeepLinkStore directly for capture, URL sanitizing
 * and destination matching. The store getter builds a new instance on every use, so any value read
 * back was persisted rather than held in memory.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationTargetsTest {
    private val application get() = RuntimeEnvironment.getApplication()

    private val store get() = NotificationDeepLinkStore(application)

    @Before
    fun startProcess() {
        AppHost.startProcess()
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    private fun MainActivity.requested() = shadowOf(webView()).lastLoadedUrl

    private fun MainActivity.script() = shadowOf(webView()).lastEvaluatedJavascript.orEmpty()

    private fun MainActivity.finishPage(url: String) = AppHost.finishPage(webView(), url)

    @Test
    fun coldStartFromNotificationOpensTargetAndHighlightsMessage() {
        // The relative url is resolved against the portal's origin, and message_id "007" is
        // reduced to "7" in the highlight script.
        val tap = AppHost.deliver(mapOf("url" to "/ui/messages/?thread=42", "message_id" to "007"))!!
        val activity = AppHost.start(tap).get()

        assertEquals("https://portal.example/ui/messages/?thread=42", activity.requested())
        // The finished page carries an extra tab parameter and still counts as the target, after
        // which the store is empty.
        activity.finishPage("https://portal.example/ui/messages/?thread=42&tab=all")

        assertTrue(activity.script().contains("var messageId = \"7\";"))
        assertTrue(activity.script().contains("'[data-message-id=\"' + messageId + '\"]'"))
        assertNull(store.read())
    }

    @Test
    fun loginDetourReopensTargetAndEndingElsewhereDropsIt() {
        // Only thread_id is given, so the target becomes the messages page for thread 5.
        val controller = AppHost.start(AppHost.deliver(mapOf("thread_id" to "5", "message_id" to "9"))!!)
        val activity = controller.get()
        val target = "https://portal.example/ui/messages/?thread=5"

        // The login page counts as a detour. When the next page finishes somewhere other than the
        // target, the target is loaded again.
        activity.finishPage("https://portal.example/login/?next=/ui/messages/")
        activity.finishPage("https://portal.example/ui/")
        assertEquals(target, activity.requested())
        activity.finishPage(target)
        assertTrue(activity.script().contains("var messageId = \"9\";"))
        assertNull(store.read())

        // Already running: a tap opens its target at once; a page elsewhere then drops it.
        controller.newIntent(AppHost.deliver(mapOf("url" to "/ui/orders/12/"))!!)
        assertEquals("https://portal.example/ui/orders/12/", activity.requested())
        activity.finishPage("https://portal.example/ui/")
        assertNull(store.read())
        assertEquals("https://portal.example/ui/orders/12/", activity.requested())
    }

    @Test
    fun recreationReopensStoredTargetUnlessOnLoginPage() {
        // The target survives recreation in the store. A recreated activity whose last page was
        // the login page stays there; one whose last page was elsewhere reloads the target.
        val controller = AppHost.start(AppHost.deliver(mapOf("url" to "/ui/messages/?thread=8"))!!)
        controller.get().finishPage("https://portal.example/login/")

        val onLogin = AppHost.recreate(controller)
        assertEquals("https://portal.example/login/", onLogin.get().requested())

        onLogin.get().finishPage("https://portal.example/ui/profile/")
        val elsewhere = AppHost.recreate(onLogin).get()
        assertEquals("https://portal.example/ui/messages/?thread=8", elsewhere.requested())
    }

    @Test
    fun targetUrlsAreSanitized() {
        // The second argument is a thread id, used only when the url is blank.
        fun sanitize(url: String, thread: String = "") = NotificationDeepLinkStore.sanitizeTargetUrl(url, thread)

        // Whitespace is trimmed, a path is joined to the portal's origin, a bare origin gets "/",
        // and an explicit 443 is kept as written. Thread "042" becomes 42.
        assertEquals("https://portal.example/ui/x?a=1", sanitize(" /ui/x?a=1 "))
        assertEquals("https://portal.example/", sanitize("https://portal.example"))
        assertEquals("https://portal.example:443/ui/", sanitize("https://portal.example:443/ui/"))
        assertEquals("https://portal.example/ui/messages/?thread=42", sanitize("", "042"))
        // Each rejected url is paired with a valid thread, so a bad url yields null instead of
        // falling back to the thread link. The rejected cases are plain http, a look-alike host,
        // another port, user info, a scheme-relative path, a relative path and a script URL.
        listOf(
            "http://portal.example/ui/",
            "https://portal.example.evil.example/ui/",
            "https://portal.example:8443/ui/",
            "https://user@portal.example/ui/",
            "//portal.example/ui/",
            "ui/messages/",
            "javascript:alert(1)",
        ).forEach { assertNull(it, sanitize(it, "42")) }
        // Zero and non-numeric thread ids give no target.
        assertNull(sanitize("", "0"))
        assertNull(sanitize("", "abc"))
    }

    @Test
    fun captureKeepsOnlyNotificationDataInCanonicalForm() {
        // capture only acts on intents that carry the opened-from-notification flag.
        fun tap(vararg extras: Pair<String, String>) = Intent().apply {
            putExtra(ObtalioFirebaseMessagingService.EXTRA_OPENED_FROM_NOTIFICATION, true)
            extras.forEach { (key, value) -> putExtra(key, value) }
        }

        val first = tap("target_url" to "/ui/a/", "message_id" to "007")
        assertEquals(PendingNotificationTarget("https://portal.example/ui/a/", "7"), store.capture(first))
        // The same intent is captured only once; the second call returns null.
        assertNull(store.capture(first))
        assertNull(store.capture(Intent(Intent.ACTION_MAIN)))
        // An off-site url is refused and does not replace the stored target, as the read below
        // shows.
        assertNull(store.capture(tap("url" to "https://evil.example/")))
        assertEquals("https://portal.example/ui/a/", store.read()!!.targetUrl)
        // A negative message id becomes an empty string, while the target is still captured.
        assertEquals("", store.capture(tap("url" to "/ui/b/", "message_id" to "-3"))!!.messageId)
    }

    @Test
    fun destinationsMatchOnPathAndTargetQuery() {
        fun same(current: String, target: String) = NotificationDeepLinkStore.isSameDestination(current, target)

        // The trailing slash is ignored, and the current page may add query parameters. The
        // target's parameters must match in value, repeated ones in order too, and the host must
        // be the same.
        assertTrue(same("https://portal.example/ui/messages/?thread=42&tab=a", "https://portal.example/ui/messages?thread=42"))
        assertFalse(same("https://portal.example/ui/messages/?thread=43", "https://portal.example/ui/messages/?thread=42"))
        assertFalse(same("https://portal.example/ui/?t=2&t=1", "https://portal.example/ui/?t=1&t=2"))
        assertFalse(same("https://lunch-portal.example/ui/", "https://portal.example/ui/"))
        // A login path without its trailing slash still counts, but only on the portal's host.
        assertTrue(NotificationDeepLinkStore.isLoginUrl("https://portal.example/login"))
        assertFalse(NotificationDeepLinkStore.isLoginUrl("https://lunch-portal.example/login/"))
    }
}
