/*
 * Stores the kiosk settings in one private SharedPreferences file, with one key per property and a
 * default applied on read whenever a key has never been written. Getters read the file on every
 * access, so a value written through one instance is seen by any other instance built on the same
 * context; the tests rely on this when they create their own AppPreferences beside the activity's.
 * Setters use apply(), which updates the in-memory values at once and writes to disk in the
 * background. The webUrl setter stores its value as given, so callers run normalizeUrl first.
 */
package com.alrorix.kitchen

import android.content.Context

/**
 * The kiosk's settings, kept in SharedPreferences. Each property reads and writes its key directly.
 */
class AppPreferences(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * getString gives null only when the key is absent, because the setter takes a non-null
     * String; the elvis then supplies DEFAULT_URL.
     */
    var webUrl: String
        get() = prefs.getString(KEY_WEB_URL, null) ?: DEFAULT_URL
        set(value) = prefs.edit().putString(KEY_WEB_URL, value).apply()

    var settingsPin: String
        get() = prefs.getString(KEY_SETTINGS_PIN, null) ?: DEFAULT_PIN
        set(value) = prefs.edit().putString(KEY_SETTINGS_PIN, value).apply()

    /**
     * The two connection checks, the status icons and pull-to-reload default to on, while the
     * landscape lock defaults to off.
     */
    var checkWifiEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHECK_WIFI, true)
        set(value) = prefs.edit().putBoolean(KEY_CHECK_WIFI, value).apply()

    var checkInternetEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHECK_INTERNET, true)
        set(value) = prefs.edit().putBoolean(KEY_CHECK_INTERNET, value).apply()

    var showStatusIcons: Boolean
        get() = prefs.getBoolean(KEY_SHOW_STATUS_ICONS, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_STATUS_ICONS, value).apply()

    var pullToReloadEnabled: Boolean
        get() = prefs.getBoolean(KEY_PULL_TO_RELOAD, true)
        set(value) = prefs.edit().putBoolean(KEY_PULL_TO_RELOAD, value).apply()

    var lockLandscapeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK_LANDSCAPE, false)
        set(value) = prefs.edit().putBoolean(KEY_LOCK_LANDSCAPE, value).apply()

    /**
     * Trims the URL. A blank one gives the default URL, and one without a scheme gets https://.
     */
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return DEFAULT_URL
        return if (trimmed.contains("://")) trimmed else "https://$trimmed"
    }

    companion object {
        private const val PREFS_NAME = "kitchen_prefs"
        private const val KEY_WEB_URL = "web_url"
        private const val KEY_SETTINGS_PIN = "settings_pin"
        private const val KEY_CHECK_WIFI = "check_wifi"
        private const val KEY_CHECK_INTERNET = "check_internet"
        private const val KEY_SHOW_STATUS_ICONS = "show_status_icons"
        private const val KEY_PULL_TO_RELOAD = "pull_to_reload"
        private const val KEY_LOCK_LANDSCAPE = "lock_landscape"
        private const val DEFAULT_URL = "https://example.com"
        private const val DEFAULT_PIN = "1234"
    }
}
