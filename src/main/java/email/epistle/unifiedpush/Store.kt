/*
 * Keeps one JSON string under the "token" key in its own private preferences file; get returns
 * null until save runs, or after clear.
 */
package email.epistle.unifiedpush

import android.content.Context

object Store {

    private const val FILE = "epistle_unifiedpush"

    fun save(c: Context, json: String) {
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString("token", json)
            .apply()
    }

    fun get(c: Context): String? =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("token", null)

    fun clear(c: Context) {
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove("token").apply()
    }
}
