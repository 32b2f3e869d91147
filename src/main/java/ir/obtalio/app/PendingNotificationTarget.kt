/*
 * Holds a notification target URL together with a message id as immutable values.
 */
package ir.obtalio.app

data class PendingNotificationTarget(
    val targetUrl: String,
    val messageId: String,
)
