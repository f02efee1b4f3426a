package dralalio.launcher.savesystem

import android.content.Context
import android.content.SharedPreferences

/** Stored values of the app; a key never written reads as null. */
class SaveSystem(context: Context, database: Database, private val preferences: SharedPreferences) {
    fun getLong(key: String): Long? = if (preferences.contains(key)) preferences.getLong(key, 0L) else null
}
