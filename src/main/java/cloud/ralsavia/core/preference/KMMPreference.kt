package cloud.ralsavia.core.preference

import android.content.Context
import android.content.ContextWrapper

/**
 * The core's key-value storage: the app's SharedPreferences, so it outlives the process.
 */
class KMMPreference(context: ContextWrapper) {

    private val preferences = context.getSharedPreferences("cloud.ralsavia.core", Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getString(key: String): String? = preferences.getString(key, null)
}
