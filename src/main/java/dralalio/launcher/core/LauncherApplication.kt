/*
 * Application entry point that keeps one component in companion state and builds it lazily.
 * onCreate sets up debug tooling and creates an AppInitializer. The first getOrCreateComponent
 * call turns that initializer into the component and drops it, and onTerminate clears the state so
 * the next call starts over.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import app.launcher.applyVmPolicy
import app.launcher.LoggingSetup

class LauncherApplication : Application() {
    companion object {
        private var debuggable = false
        private var initialized = false
        private var initializer: AppInitializer? = null
        @Volatile private var component: AppComponent? = null

        /**
         * Double-checked locking: once the volatile field is set, the read skips the lock. Inside
         * the lock, the second check stops two threads from both building a component. initialize
         * uses the same companion monitor, so the nested lock is re-entered.
         */
        fun getOrCreateComponent(context: Context): AppComponent =
                component ?: synchronized(this) { component ?: run {
                    initialize(context)
                    initializer!!.createComponent().also {
                        component = it
                        initializer = null
                    }
                }}

        fun isDebuggable(): Boolean = debuggable

        @Synchronized fun initialize(context: Context) {
            if (initialized) return
            // Throws if an initializer is still pending while initialized is false.
            require(initializer == null)
            initializer = AppInitializer(context)
            initialized = true
        }
    }

    override fun onCreate() {
        super.onCreate()
        initDebugMode()
        initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        component?.onTerminate()
        component = null
        initialized = false
        initializer = null
    }

    private fun initDebugMode() {
        // Infix and binds tighter than !=, so this reads (flags and FLAG_DEBUGGABLE) != 0. Release
        // builds return below with no log tree and no StrictMode.
        debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (!debuggable) return

        LoggingSetup.addTree(LoggingSetup.DebugLogTree())

        setupStrictMode()
    }

    private fun setupStrictMode() {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .permitDiskReads()
                .permitDiskWrites()
                .penaltyLog()
                .penaltyDialog()
                .build()
        )
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
                .applyVmPolicy()
                .penaltyLog()
                .build()
        )
    }
}
