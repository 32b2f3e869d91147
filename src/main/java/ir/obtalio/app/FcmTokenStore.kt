/*
 * Keeps the latest push token in app-private preferences, trimming it on save and on read.
 */
package ir.obtalio.app

import android.content.Context

/**
 * Stores only the device push token.
 */
class FcmTokenStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    fun save(token: String) {
        val normalizedToken = token.trim()
        // A blank or whitespace-only token returns early, so an already stored token is kept
        // rather than overwritten.
        if (normalizedToken.isBlank()) return
        preferences.edit()
            .putString(KEY_FCM_TOKEN, normalizedToken)
            .apply()
    }

    /**
     * Yields an empty string, never null, when no token has been stored.
     */
    fun get(): String = preferences.getString(KEY_FCM_TOKEN, "").orEmpty().trim()

    fun clear() {
        preferences.edit()
            .remove(KEY_FCM_TOKEN)
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "obtalio_push_preferences"
        private const val KEY_FCM_TOKEN = "fcm_token"
    }
}
