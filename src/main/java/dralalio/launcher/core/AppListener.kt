package dralalio.launcher.core

import dralalio.launcher.ui.BaseActivity
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** Told when the app terminates, before the database closes. */
interface AppListener {
    fun onTerminate()
}

/** Holds the component's SupervisorJob. */
class ScopeHolder {
    private val job = SupervisorJob()

    fun get(): CoroutineContext = job
}

typealias LauncherActivity = BaseActivity
