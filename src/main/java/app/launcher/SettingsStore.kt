package app.launcher

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.ui.HomeActivity

/** Item menus and the record of which menus and tips the user has seen. */
class SettingsStore(context: Context, private val preferences: SharedPreferences) {
    fun open(from: LauncherActivity, item: ItemInfo, source: LaunchSource?) {
        (from as? HomeActivity)?.getContextMenuHelper()?.open(item, source)
    }

    fun markSeen(key: String) {
        preferences.edit().putBoolean(key, true).apply()
    }
}
