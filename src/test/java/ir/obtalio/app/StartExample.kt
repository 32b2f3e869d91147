package ir.obtalio.app

import android.Manifest
import android.view.View
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows. Run by the README's
 * start command, and kept out of the default test run:
 *
 *     mvn -B test -Dtest=StartExample
 *     mvn -B test -Dtest=StartExample -Dtarget.url=/ui/messages/?thread=42 -Dmessage.id=7
 *
 * Without a target it starts MainActivity as the launcher does; with one, as a tap on the
 * notification that the messaging service posts for a message with that url and message_id.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        AppHost.startProcess()
        val targetUrl = System.getProperty("target.url")
        val intent = if (targetUrl == null) {
            AppHost.launcherIntent()
        } else {
            shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            AppHost.deliver(mapOf("url" to targetUrl, "message_id" to System.getProperty("message.id", "")))!!
        }
        println("FirebaseApp: ${FirebaseApp.getApps(application).joinToString { it.name }}")

        val activity = AppHost.start(intent).get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val splash = activity.findViewById<View>(R.id.splashOverlay)
        println("splash up: ${splash.visibility == View.VISIBLE}")
        println("page requested: ${shadowOf(webView).lastLoadedUrl}")

        AppHost.finishPage(webView)
        AppHost.runUntil(Duration.ofMillis(3_800))
        println("splash up: ${splash.visibility == View.VISIBLE}")
        println("script given to the page: ${shadowOf(webView).lastEvaluatedJavascript ?: "none"}")

        // The app asked FirebaseMessaging for the token at start; this asks again to show the outcome.
        val token = FirebaseMessaging.getInstance().token
        val deadline = System.currentTimeMillis() + 10_000
        while (!token.isComplete && System.currentTimeMillis() < deadline) Thread.sleep(20)
        AppHost.runUntil(Duration.ofMillis(4_000))
        println("push token request: ${if (token.isSuccessful) "got a token" else "failed (${token.exception?.message})"}")
        println("stored push token: ${FcmTokenStore(application).get().ifEmpty { "none" }}")
    }
}
