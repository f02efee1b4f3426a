/*
 * Builds and holds the application-wide services: the builder supplies the context, database,
 * preferences and save system, and every other field is built from those or from fields declared
 * above it. Kotlin runs property initializers top to bottom, so declaration order is dependency
 * order, and moving a field above one it uses would hand it an unset value. The instance is also a
 * main-thread coroutine scope and a shutdown listener that passes termination on to registered
 * listeners before closing the database.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import app.launcher.AppScope
import app.launcher.AppSettings
import app.launcher.ErrorHandler
import app.launcher.FolderManager
import app.launcher.ImageLoader
import app.launcher.IoDispatcher
import app.launcher.PermissionHelper
import app.launcher.ScopeFactory
import app.launcher.SettingsStore
import app.launcher.Storage
import app.launcher.TimeTickReceiver
import app.launcher.TipRegistry
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.IconManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.SaveSystem
import dralalio.launcher.savesystem.SlotStore
import dralalio.launcher.scrollbar.ScrollbarHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

open class AppServices(builder: AppComponent.Builder) : CoroutineScope, AppListener {
    /**
     * Read on each access rather than stored. TimeTickReceiver is the only use of this during
     * construction, and scopeHolder is already set by then.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + scopeHolder.get()
    val context: Context = builder.context()
    val database: Database = builder.database()
    val preferences: SharedPreferences = builder.preferences()
    val saveSystem: SaveSystem = builder.saveSystem()
    val slotStore = SlotStore(preferences)
    val appSettings = AppSettings()
    val appScope: AppScope = ScopeFactory.create {
        supervised = true
        isolated = true
        daemon = true
        persistent = true
    }
    private val scopeHolder = ScopeHolder()
    /**
     * Listeners are notified in the order they were added. An ArrayList keeps duplicates, so a
     * listener added twice is terminated twice.
     */
    private var listeners: MutableList<AppListener> = ArrayList()

    val errorHandler = ErrorHandler(context)
    val ioDispatcher = IoDispatcher()
    val permissionHelper = PermissionHelper(context, ioDispatcher)
    val tipRegistry = TipRegistry(ioDispatcher.getScope())
    val dialogManager = DialogManager(context)
    val folderManager = FolderManager(ioDispatcher, context, preferences, saveSystem)
    val settingsStore = SettingsStore(context, preferences)
    val storage = Storage(context, preferences)
    val imageLoader = ImageLoader.getInstance(context)
    val iconManager = IconManager(context, preferences, imageLoader)
    /**
     * This receives this before construction finishes, so scrollbarHelper is still unset at this
     * point.
     */
    val timeTickReceiver = TimeTickReceiver(this)
    val scrollbarHelper = ScrollbarHelper(context)

    override fun onTerminate() {
        listeners.forEach { it.onTerminate() }
        // The database is closed only after every listener has run, so listeners can still reach
        // it while they shut down.
        database.close()
    }

    fun addListener(listener: AppListener) {
        listeners.add(listener)
    }
}
