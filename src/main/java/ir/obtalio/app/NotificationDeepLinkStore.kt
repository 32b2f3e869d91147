/*
 * Turns the extras of a notification launch intent into a pending navigation target and keeps it
 * in private preferences until it is read or cleared. capture pulls the routing extras, strips
 * them from the intent, sanitizes the URL and writes the result with a synchronous commit. read
 * checks the stored URL again and wipes the store if it no longer passes. The companion's URL
 * helpers share the same scheme, host, port and user-info checks, and compare paths with trailing
 * slashes removed.
 */
package ir.obtalio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/** Persists only sanitized navigation data captured from a notification intent. */
class NotificationDeepLinkStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Returns null when the intent is null, carries no notification marker or routing data, or its
     * URL fails sanitizing; in the last case the extras have already been stripped.
     */
    fun capture(sourceIntent: Intent?): PendingNotificationTarget? {
        if (sourceIntent == null) return null

        // The first non-blank extra in the given order wins, so notification_type is preferred
        // over event_type, and target_url over url.
        val notificationType = sourceIntent.firstStringExtra(
            ObtalioFirebaseMessagingService.EXTRA_NOTIFICATION_TYPE,
            ObtalioFirebaseMessagingService.EXTRA_EVENT_TYPE,
        )
        val eventId = sourceIntent.firstStringExtra(ObtalioFirebaseMessagingService.EXTRA_EVENT_ID)
        val deliveryId = sourceIntent.firstStringExtra(ObtalioFirebaseMessagingService.EXTRA_DELIVERY_ID)
        val threadId = sourceIntent.firstStringExtra(ObtalioFirebaseMessagingService.EXTRA_THREAD_ID)
        val messageId = sourceIntent.firstStringExtra(ObtalioFirebaseMessagingService.EXTRA_MESSAGE_ID)
        val rawTargetUrl = sourceIntent.firstStringExtra(
            ObtalioFirebaseMessagingService.EXTRA_TARGET_URL,
            ObtalioFirebaseMessagingService.EXTRA_URL,
        )
        val openedFromNotification = sourceIntent.getBooleanExtra(
            ObtalioFirebaseMessagingService.EXTRA_OPENED_FROM_NOTIFICATION,
            false
        )
        // eventId and deliveryId only decide whether the intent counts as a notification launch;
        // they are not stored.
        val hasNotificationRoutingData = listOf(
            notificationType,
            eventId,
            deliveryId,
            threadId,
            messageId,
            rawTargetUrl,
        ).any { it.isNotBlank() }

        if (!openedFromNotification && !hasNotificationRoutingData) return null

        // Extras are stripped before validation, so a later capture on the same Intent object
        // finds nothing and returns null, even if this one fails.
        clearRoutingExtras(sourceIntent)

        val safeUrl = sanitizeTargetUrl(rawTargetUrl, threadId) ?: return null
        // The message id must parse as a positive Long: "42" stays "42", while "0", "-5" or "abc"
        // become an empty string.
        val safeMessageId = messageId.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.toString()
            .orEmpty()

        val target = PendingNotificationTarget(
            targetUrl = safeUrl,
            messageId = safeMessageId,
        )
        // save throws if the commit fails, so a target that was not written is never returned.
        save(target)
        return target
    }

    fun read(): PendingNotificationTarget? {
        val storedUrl = preferences.getString(KEY_TARGET_URL, "").orEmpty()
        if (storedUrl.isBlank()) return null

        // The stored URL is checked again with no thread fallback; if it fails, both keys are
        // wiped before returning null.
        val safeUrl = sanitizeTargetUrl(storedUrl, threadId = "") ?: run {
            clear()
            return null
        }
        val storedMessageId = preferences.getString(KEY_MESSAGE_ID, "").orEmpty()
        val safeMessageId = storedMessageId.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.toString()
            .orEmpty()
        return PendingNotificationTarget(targetUrl = safeUrl, messageId = safeMessageId)
    }

    fun clear() {
        // commit writes synchronously, and clear() empties the whole preferences file, not only
        // the two keys.
        preferences.edit().clear().commit()
    }

    private fun save(target: PendingNotificationTarget) {
        val committed = preferences.edit()
            .putString(KEY_TARGET_URL, target.targetUrl)
            .putString(KEY_MESSAGE_ID, target.messageId)
            .commit()
        if (!committed) throw IllegalStateException("notification_deep_link_store_failed")
    }

    private fun Intent.firstStringExtra(vararg names: String): String {
        // Each named extra is trimmed and blank ones are skipped; if none match, the result is an
        // empty string.
        return names.firstNotNullOfOrNull { name -> getStringExtra(name)?.trim()?.takeIf { it.isNotBlank() } }.orEmpty()
    }

    private fun clearRoutingExtras(sourceIntent: Intent) {
        val keys = listOf(
            ObtalioFirebaseMessagingService.EXTRA_OPENED_FROM_NOTIFICATION,
            ObtalioFirebaseMessagingService.EXTRA_NOTIFICATION_TYPE,
            ObtalioFirebaseMessagingService.EXTRA_EVENT_TYPE,
            ObtalioFirebaseMessagingService.EXTRA_EVENT_ID,
            ObtalioFirebaseMessagingService.EXTRA_DELIVERY_ID,
            ObtalioFirebaseMessagingService.EXTRA_THREAD_ID,
            ObtalioFirebaseMessagingService.EXTRA_MESSAGE_ID,
            ObtalioFirebaseMessagingService.EXTRA_TARGET_URL,
            ObtalioFirebaseMessagingService.EXTRA_URL,
        )
        // Removing a key that is absent does nothing, so all nine keys are removed without
        // checking.
        keys.forEach(sourceIntent::removeExtra)
    }

    companion object {
        private const val PREFERENCES_NAME = "obtalio_notification_deep_link"
        private const val KEY_TARGET_URL = "pending_target_url"
        private const val KEY_MESSAGE_ID = "pending_message_id"
        private const val OBTALIO_ORIGIN = "https://portal.example"

        /**
         * A blank raw URL falls back to a messages path when the thread id is a positive Long; for
         * example threadId "17" gives "/ui/messages/?thread=17", and with neither value the result
         * is null. The candidate must then resolve to a hierarchical https URI on OBTALIO_HOST
         * with the default port or 443, no user info, and an empty or absolute path.
         */
        fun sanitizeTargetUrl(rawTargetUrl: String, threadId: String): String? {
            val normalizedThreadId = threadId.toLongOrNull()?.takeIf { it > 0L }?.toString()
            val candidate = rawTargetUrl.trim()
                .ifBlank { normalizedThreadId?.let { "/ui/messages/?thread=$it" }.orEmpty() }
                .takeIf { it.isNotBlank() } ?: return null

            // Protocol-relative values are rejected; never turn them into https.
            if (candidate.startsWith("//")) return null
            // Only single-slash relative paths get OBTALIO_ORIGIN prefixed; absolute URLs are
            // parsed exactly as given and must pass the host check on their own.
            val resolved = buildString {
                if (candidate.startsWith("/")) append(OBTALIO_ORIGIN)
                append(candidate)
            }
            val uri = Uri.parse(resolved)
            val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
            val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
            val port = uri.port
            val path = uri.encodedPath.orEmpty()

            val hostIsAllowed = scheme == "https" && host == ObtalioEndpointUrls.OBTALIO_HOST
            val portIsAllowed = port == -1 || port == 443
            val userInfoIsAllowed = uri.userInfo.isNullOrBlank()
            val pathIsAllowed = path.isBlank() || path.startsWith("/")
            if (!uri.isHierarchical || !hostIsAllowed || !portIsAllowed || !userInfoIsAllowed || !pathIsAllowed) return null

            // An empty path becomes "/", so a URL made of only a scheme and host comes back with a
            // trailing slash.
            return if (path.isBlank()) uri.buildUpon().path("/").build().toString() else uri.toString()
        }

        /**
         * Applies the same scheme, host, port and user-info rules as sanitizeTargetUrl, but
         * accepts no relative input and does not check the path.
         */
        fun isAllowedObtalioUrl(url: String): Boolean {
            val uri = Uri.parse(url)
            val port = uri.port
            val schemeIsAllowed = uri.isHierarchical && uri.scheme?.lowercase(Locale.ROOT) == "https"
            val hostIsAllowed = uri.host?.lowercase(Locale.ROOT) == ObtalioEndpointUrls.OBTALIO_HOST
            val portIsAllowed = port == -1 || port == 443
            val userInfoIsAllowed = uri.userInfo.isNullOrBlank()
            if (!schemeIsAllowed || !hostIsAllowed || !portIsAllowed || !userInfoIsAllowed) return false
            return true
        }

        fun isLoginUrl(url: String): Boolean {
            if (!isAllowedObtalioUrl(url)) return false
            // Because of normalizePath, "/login/" and "/login" both count as the login page.
            return normalizePath(Uri.parse(url).path) == "/login"
        }

        /**
         * Paths must match after normalizePath, and every query parameter of the target must have
         * the same value list in current; extra parameters in current are ignored. For example,
         * current "/ui/messages/?thread=5&tab=a" matches target "/ui/messages?thread=5".
         */
        fun isSameDestination(currentUrl: String, targetUrl: String): Boolean {
            if (!isAllowedObtalioUrl(currentUrl) || !isAllowedObtalioUrl(targetUrl)) return false
            val current = Uri.parse(currentUrl)
            val target = Uri.parse(targetUrl)
            if (normalizePath(current.path) != normalizePath(target.path)) return false

            return target.queryParameterNames.all { name ->
                current.getQueryParameters(name) == target.getQueryParameters(name)
            }
        }

        /**
         * A null or blank path becomes "/", and trailing slashes are trimmed except on the root,
         * so "/a//" becomes "/a".
         */
        private fun normalizePath(path: String?): String {
            val value = path.orEmpty().ifBlank { "/" }
            return if (value.length > 1) value.trimEnd('/') else value
        }
    }
}
