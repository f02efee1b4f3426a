package app.launcher

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The one background scope icons are loaded in. */
class ImageLoader private constructor(val context: Context) : CoroutineScope {
    override val coroutineContext = SupervisorJob() + Dispatchers.IO

    companion object {
        @Volatile private var instance: ImageLoader? = null

        fun getInstance(context: Context): ImageLoader =
            instance ?: synchronized(this) { instance ?: ImageLoader(context.applicationContext).also { instance = it } }
    }
}
