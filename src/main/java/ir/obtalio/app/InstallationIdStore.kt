/*
 * Hands out one random UUID per installation: the first call generates and stores it, and later
 * calls return the stored value.
 */
package ir.obtalio.app

import android.content.Context
import java.util.UUID

/**
 * Random installation UUID, created once and kept in private preferences.
 */
class InstallationIdStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getOrCreate(): String {
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)?.trim().orEmpty()
        // A stored value that is blank after trimming counts as missing and is replaced by a fresh
        // UUID.
        if (existing.isNotEmpty()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
        return created
    }

    companion object {
        private const val PREFS_NAME = "obtalio_installation_private"
        private const val KEY_INSTALLATION_ID = "installation_id"
    }
}
