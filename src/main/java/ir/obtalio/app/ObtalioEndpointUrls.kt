/*
 * Accepts a URL only when java.net.URI parses it with an https scheme and OBTALIO_HOST as host,
 * ignoring case; null, blank or unparseable input gives false.
 */
package ir.obtalio.app

import java.net.URI

/** Android-local endpoint allowlist. */
object ObtalioEndpointUrls {
    const val OBTALIO_HOST = "portal.example"

    fun isAllowed(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(OBTALIO_HOST, ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }
}
