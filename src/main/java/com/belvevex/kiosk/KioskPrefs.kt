/*
 * Persists the server URL in private shared preferences and normalizes it both when it is stored
 * and when it is read, so callers get either a normalized address or the default.
 */
package com.belvevex.kiosk

import android.content.Context
import android.content.SharedPreferences

class KioskPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var serverUrl: String
        get() = KioskUrl.normalize(prefs.getString(KEY_SERVER_URL, KioskUrl.DEFAULT_SERVER_URL) ?: KioskUrl.DEFAULT_SERVER_URL)
        set(value) {
            // apply() writes in the background without blocking the caller.
            prefs.edit().putString(KEY_SERVER_URL, KioskUrl.normalize(value)).apply()
        }

    companion object {
        private const val PREFS_NAME = "belvevex_kiosk_prefs"
        private const val KEY_SERVER_URL = "server_url"
    }
}
