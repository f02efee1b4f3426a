package dralalio.launcher.core

import android.content.Context
import android.preference.PreferenceManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.SaveSystem

/** Builds the one app component on the application context. */
class AppInitializer(context: Context) {
    private val context = context.applicationContext

    fun createComponent(): AppComponent {
        val database = Database(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return AppComponent(AppComponent.Builder(context, database, preferences, SaveSystem(context, database, preferences)))
    }
}

/**
 * The start hook HomeActivity runs on create. Only the first call starts anything; areas add
 * their start calls with [add] (e.g. from their region of AppComponent).
 */
class Initializer {
    private val tasks = ArrayList<(AppComponent) -> Unit>()
    private var started = false

    fun add(task: (AppComponent) -> Unit) {
        tasks.add(task)
    }

    fun init(component: AppComponent) {
        if (started) return
        started = true
        tasks.forEach { it(component) }
    }
}
