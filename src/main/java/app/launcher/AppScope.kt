package app.launcher

import android.content.Context
import android.content.SharedPreferences
import dralalio.launcher.savesystem.SaveSystem
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

class AppScope(override val coroutineContext: CoroutineContext) : CoroutineScope

/** Builds app-wide scopes from a few flags. */
object ScopeFactory {
    class Config {
        /** A failing child does not cancel its siblings. */
        var supervised = false
        /** Failures are logged inside the scope instead of reaching the thread. */
        var isolated = false
        /** Work runs off the main thread. */
        var daemon = false
        /** Lives as long as the process. */
        var persistent = false
    }

    fun create(block: Config.() -> Unit): AppScope {
        val config = Config().apply(block)
        var context: CoroutineContext = if (config.supervised) SupervisorJob() else Job()
        context += if (config.daemon) Dispatchers.Default else Dispatchers.Main
        if (config.isolated) context += CoroutineExceptionHandler { _, e -> e.logError() }
        return AppScope(context)
    }
}

class AppSettings

class ErrorHandler(context: Context)

class FolderManager(ioDispatcher: IoDispatcher, context: Context, preferences: SharedPreferences, saveSystem: SaveSystem)
