/*
 * Keeps the server URL in a private preferences file; get returns an empty string when none was
 * stored, and set saves one with apply.
 */
package eu.dalvevan.loader

import android.content.Context

object ServerUrl {

    private const val PREFS = "loader_settings"
    private const val KEY_URL = "server_url"

    fun get(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null) ?: ""

    fun set(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URL, url).apply()
    }
}
