/*
 * Opens a private SharedPreferences file and adds extensions that read and write one string under
 * a fixed key.
 */
package app.sync4

import android.content.Context
import android.content.SharedPreferences

object WorkInfoPrefs {
    fun openPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun SharedPreferences.getWorkInfo(): String? = getString(WORK_INFO, "")
    fun SharedPreferences.setWorkInfo(client: String?) {
        val editor = edit()
        editor.putString(WORK_INFO, client)
        // apply writes asynchronously, so this returns before the disk is updated.
        editor.apply()
    }
    private const val WORK_INFO = "WORK_INFO"
}
