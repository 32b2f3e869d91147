/*
 * Sends this installation's push registration and periodic heartbeat to the web backend by running
 * a fetch script inside a WebView, but only when its current URL passes
 * ObtalioEndpointUrls.isAllowed. onPageFinished and maybeHeartbeat throttle through two in-memory
 * timestamps (15 s for register, 60 s for heartbeat), while registerNow skips the wait but still
 * resets the register timestamp. Each injection builds a fresh JSON payload from FcmTokenStore,
 * installationIdStore, build and locale data, then embeds it in a script that posts it with the
 * page's csrftoken cookie. The timestamps are plain fields with no synchronization.
 */
package ir.obtalio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.Locale

/**
 * Registers or refreshes this installation's notification endpoint by injecting a same-origin
 * fetch into the loaded page. It acts only on URLs that ObtalioEndpointUrls allows.
 */
class NotificationEndpointBridge(
    private val installationIdStore: InstallationIdStore,
) {
    /**
     * Epoch ms of the last register injection; starting at 0 means the first allowed call always
     * passes the interval check.
     */
    private var lastRegisterAttemptMs: Long = 0L
    private var lastHeartbeatMs: Long = 0L

    fun onPageFinished(
        webView: WebView,
        url: String?,
    ) {
        // Rejected URLs return before the timestamp is touched, so they never use up the throttle
        // window.
        if (!isAllowedObtalioUrl(url)) {
            return
        }

        val now = System.currentTimeMillis()

        // Example: last attempt at 100000, page finishes at 110000, 10000 < 15000 so it is
        // skipped; at 116000 it goes through.
        if (now - lastRegisterAttemptMs < REGISTER_MIN_INTERVAL_MS) {
            return
        }

        // Recorded per attempt, not per success: the script's outcome is never reported back, so a
        // failed fetch still blocks retries for 15 s.
        lastRegisterAttemptMs = now
        injectRegister(webView)
    }

    fun registerNow(
        webView: WebView,
        url: String?,
    ) {
        if (!isAllowedObtalioUrl(url)) {
            return
        }

        // Resetting the timestamp here means an onPageFinished within the next 15 s is skipped.
        lastRegisterAttemptMs = System.currentTimeMillis()
        injectRegister(webView)
    }

    fun maybeHeartbeat(
        webView: WebView,
        url: String?,
    ) {
        if (!isAllowedObtalioUrl(url)) {
            return
        }

        val now = System.currentTimeMillis()

        // Example: heartbeat at 0, call at 59999 is skipped, call at 60000 sends.
        if (now - lastHeartbeatMs < HEARTBEAT_MIN_INTERVAL_MS) {
            return
        }

        lastHeartbeatMs = now
        injectHeartbeat(webView)
    }

    fun isAllowedObtalioUrl(url: String?): Boolean = ObtalioEndpointUrls.isAllowed(url)

    private fun buildRegisterPayload(context: Context): JSONObject {
        val token = FcmTokenStore(context).get()
        // Null, empty and whitespace-only tokens all count as no token.
        val hasToken = !token.isNullOrBlank()
        // Reports false without a token even if the system would allow notifications.
        val notificationsEnabled = hasToken && areNotificationsEnabled(context)

        return JSONObject()
            .put("platform", "android")
            .put("provider", if (hasToken) "fcm" else "none")
            .put("installation_id", installationIdStore.getOrCreate())
            .put("app_version", BuildConfig.VERSION_NAME.removeSuffix("-debug"))
            .put("app_build", BuildConfig.VERSION_CODE.toString())
            .put("device_model", Build.MODEL ?: "")
            .put("os_version", Build.VERSION.RELEASE ?: "")
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("notifications_enabled", notificationsEnabled)
            .apply {
                // Without a token the key is left out entirely and provider reads "none".
                if (hasToken) {
                    put("push_token", token)
                }
            }
    }

    private fun buildHeartbeatPayload(context: Context): JSONObject {
        val token = FcmTokenStore(context).get()
        // Same notifications_enabled rule as registration, but provider and push_token are never
        // sent.
        val notificationsEnabled = !token.isNullOrBlank() && areNotificationsEnabled(context)

        return JSONObject()
            .put("platform", "android")
            .put("installation_id", installationIdStore.getOrCreate())
            .put("app_version", BuildConfig.VERSION_NAME.removeSuffix("-debug"))
            .put("app_build", BuildConfig.VERSION_CODE.toString())
            .put("device_model", Build.MODEL ?: "")
            .put("os_version", Build.VERSION.RELEASE ?: "")
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("notifications_enabled", notificationsEnabled)
    }

    private fun areNotificationsEnabled(context: Context): Boolean {
        // Before API 33 POST_NOTIFICATIONS is not a runtime permission, so only the app-level
        // setting from NotificationManagerCompat decides.
        val runtimePermissionGranted =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }

        return runtimePermissionGranted &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private fun injectRegister(webView: WebView) {
        val payloadJson = buildRegisterPayload(webView.context).toString()
        // The result callback is null, so nothing from the page ever reaches Kotlin.
        webView.evaluateJavascript(
            buildFetchScript(
                path = "/api/mobile/notification-endpoints/register/",
                payloadJson = payloadJson,
            ),
            null,
        )
    }

    private fun injectHeartbeat(webView: WebView) {
        val payloadJson = buildHeartbeatPayload(webView.context).toString()
        webView.evaluateJavascript(
            buildFetchScript(
                path = "/api/mobile/notification-endpoints/heartbeat/",
                payloadJson = payloadJson,
            ),
            null,
        )
    }

    /**
     * payloadJson is spliced in as a JavaScript object literal and path inside single quotes; the
     * relative path makes the POST go to the page's own origin. With no csrftoken cookie the
     * script sends nothing, 401/403 and non-JSON replies resolve to null, and every error is
     * swallowed.
     */
    private fun buildFetchScript(
        path: String,
        payloadJson: String,
    ): String =
        """
            (function(){
              try {
                var payload = $payloadJson;

                function csrf(){
                  var match = document.cookie.match(
                    /(?:^|;\s*)csrftoken=([^;]+)/
                  );

                  return match
                    ? decodeURIComponent(match[1])
                    : '';
                }

                var csrfToken = csrf();

                if (!csrfToken) {
                  return;
                }

                fetch('$path', {
                  method: 'POST',
                  credentials: 'same-origin',
                  headers: {
                    'Content-Type': 'application/json',
                    'X-CSRFToken': csrfToken
                  },
                  body: JSON.stringify(payload)
                })
                .then(function(response){
                  if (
                    response.status === 401 ||
                    response.status === 403
                  ) {
                    return null;
                  }

                  return response
                    .json()
                    .catch(function(){
                      return null;
                    });
                })
                .then(function(body){
                  if (!body) {
                    return;
                  }

                  if (
                    body.error &&
                    body.error.code === 'feature_disabled'
                  ) {
                    return;
                  }
                })
                .catch(function(){});
              } catch (error) {}
            })();
        """.trimIndent()

    /**
     * Both intervals are in milliseconds and compared against System.currentTimeMillis
     * differences.
     */
    companion object {
        private const val HEARTBEAT_MIN_INTERVAL_MS: Long = 60_000L
        private const val REGISTER_MIN_INTERVAL_MS: Long = 15_000L
    }
}
