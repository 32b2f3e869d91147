/*
 * Checks how NotificationEndpointBridge reports the device to the portal: the register script
 * injected after a portal page finishes, the heartbeat sent on resume, the 15 s and 60 s
 * throttles, and the payload sent without a push token. Each check reads the last script the
 * WebView's shadow evaluated and parses the payload object out of it. passSeconds moves
 * Robolectric's clock, which the instrumented app classes read, so the throttles can be crossed
 * without real waits.
 */
package ir.obtalio.app

import android.Manifest
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID

// Instrumented, the app's classes read Robolectric's clock, so the throttles' time can be passed;
// the clock is set to a date, as a device's is.
@Config(instrumentedPackages = ["ir.obtalio.app"])
@RunWith(RobolectricTestRunner::class)
class EndpointRegistrationTest {
    private val application get() = RuntimeEnvironment.getApplication()

    private val portalPage = "https://portal.example/ui/"

    @Before
    fun startProcess() {
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-17T08:00:00Z").toEpochMilli())
        AppHost.startProcess()
        // With this permission granted and a token stored, the first test expects
        // notifications_enabled to be true.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * When no script has been evaluated yet, this reads as an empty string, which the checks
     * compare against.
     */
    private fun WebView.script() = shadowOf(this).lastEvaluatedJavascript.orEmpty()

    /** Marks the scripts seen so far, so that a later check tells whether a new one came. */
    private fun WebView.markScripts() = evaluateJavascript("seen", null)

    /**
     * Takes the object literal after "var payload =" up to the first "});". The dot does not match
     * line breaks, so this works only while the script writes the payload on one line. The !!
     * fails the test when no payload is found.
     */
    private fun payload(script: String) = JSONObject(Regex("var payload = (\\{.*?\\});").find(script)!!.groupValues[1])

    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun finishedPortalPageRegistersEndpointAndResumeSendsHeartbeat() {
        // The token reaches FcmTokenStore before the activity starts, so the first registration
        // already carries it as push_token.
        Robolectric.setupService(ObtalioFirebaseMessagingService::class.java).onNewToken("device-token")
        val controller = AppHost.start(AppHost.launcherIntent())
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        AppHost.finishPage(webView, portalPage)

        val register = webView.script()
        assertTrue(register.contains("fetch('/api/mobile/notification-endpoints/register/'"))
        assertTrue(register.contains("method: 'POST'") && register.contains("credentials: 'same-origin'"))
        assertTrue(register.contains("/(?:^|;\\s*)csrftoken=([^;]+)/") && register.contains("'X-CSRFToken': csrfToken"))
        val sent = payload(register)
        assertEquals("android", sent.getString("platform"))
        assertEquals("fcm", sent.getString("provider"))
        // A fresh InstallationIdStore returns the id the bridge already sent, so the id is stored
        // rather than held per instance.
        assertEquals(InstallationIdStore(application).getOrCreate(), sent.getString("installation_id"))
        assertEquals("1.0.3", sent.getString("app_version"))
        assertEquals("4", sent.getString("app_build"))
        assertEquals(Build.MODEL, sent.getString("device_model"))
        assertEquals(Build.VERSION.RELEASE, sent.getString("os_version"))
        assertEquals(Locale.getDefault().toLanguageTag(), sent.getString("locale"))
        assertTrue(sent.getBoolean("notifications_enabled"))
        assertEquals("device-token", sent.getString("push_token"))

        // Resuming alone is enough to inject the heartbeat script.
        controller.pause().resume()
        assertTrue(webView.script().contains("fetch('/api/mobile/notification-endpoints/heartbeat/'"))
    }

    @Test
    fun registrationIsOnlyForPortalPagesAndAtMostEveryFifteenSeconds() {
        val bridge = NotificationEndpointBridge(InstallationIdStore(application))
        val webView = WebView(application)

        // A host that only ends with the portal's name does not count as a portal page, and
        // neither does the portal over plain http, so no script runs.
        bridge.onPageFinished(webView, "https://lunch-portal.example/ui/")
        bridge.onPageFinished(webView, "http://portal.example/ui/")
        assertEquals("", webView.script())
        bridge.onPageFinished(webView, portalPage)
        assertTrue(webView.script().contains("/register/"))

        // Timeline: a registration at 0 s. At 10 s a finished page is still inside the 15 s window
        // and is skipped. registerNow at 10 s registers and restarts the window, so the page at 20
        // s is skipped and the one at 26 s, 16 s after registerNow, registers again.
        webView.markScripts()
        passSeconds(10)
        bridge.onPageFinished(webView, portalPage)
        assertEquals("seen", webView.script())
        // Registering now skips the wait but starts it again.
        bridge.registerNow(webView, portalPage)
        assertTrue(webView.script().contains("/register/"))
        webView.markScripts()
        passSeconds(10)
        bridge.onPageFinished(webView, portalPage)
        assertEquals("seen", webView.script())
        passSeconds(6)
        bridge.onPageFinished(webView, portalPage)
        assertTrue(webView.script().contains("/register/"))
    }

    @Test
    fun heartbeatIsSentAtMostOnceAMinute() {
        val bridge = NotificationEndpointBridge(InstallationIdStore(application))
        val webView = WebView(application)

        // Heartbeat at 0 s, skipped at 59 s, sent again at 61 s. The skipped call does not restart
        // the minute, which counts from the last heartbeat sent.
        bridge.maybeHeartbeat(webView, portalPage)
        assertTrue(webView.script().contains("/heartbeat/"))
        webView.markScripts()
        passSeconds(59)
        bridge.maybeHeartbeat(webView, portalPage)
        assertEquals("seen", webView.script())
        passSeconds(2)
        bridge.maybeHeartbeat(webView, portalPage)
        assertTrue(webView.script().contains("/heartbeat/"))
    }

    @Test
    fun withoutTokenEndpointIsReportedWithoutProviderAndInstallationIdIsKept() {
        val webView = WebView(application)
        NotificationEndpointBridge(InstallationIdStore(application)).registerNow(webView, portalPage)
        val first = payload(webView.script())
        NotificationEndpointBridge(InstallationIdStore(application)).registerNow(webView, portalPage)

        assertEquals("none", first.getString("provider"))
        assertFalse(first.has("push_token"))
        // Setup grants the notification permission, yet without a token the flag is still false.
        assertFalse(first.getBoolean("notifications_enabled"))
        // Parsing the id and printing it back gives the same text, so the id is a UUID in its
        // canonical lower-case form.
        assertEquals(first.getString("installation_id"), UUID.fromString(first.getString("installation_id")).toString())
        // The second bridge, with its own store, sends the same id.
        assertEquals(first.getString("installation_id"), payload(webView.script()).getString("installation_id"))
    }
}
