/*
 * Holds one process-wide IO scope. Its supervisor job keeps one failed load from cancelling the
 * others.
 */
package app.launcher

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The one background scope icons are loaded in. */
class ImageLoader private constructor() : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    companion object {
        private val instance by lazy { ImageLoader() }

        /**
         * The context is not used. Every call returns the same lazily created instance.
         */
        fun getInstance(context: Context): ImageLoader = instance
    }
}
