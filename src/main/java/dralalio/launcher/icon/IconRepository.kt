package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import dralalio.launcher.core.Launcher
import dralalio.launcher.core.LauncherState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The icons of one icon pack, by resource id, for the icon search. */
interface IconRepository {
    fun getDrawable(resId: Int): Drawable?

    suspend fun loadIcon(resId: Int): Drawable?

    fun persistIcon(resource: IconResource)
}

/** Searches [source] for a new icon of the entry [target]; a persisted icon becomes that entry's icon. */
class IconSearchRepository(
    private val launcher: Launcher,
    private val source: IconPack,
    private val target: IconKey
) : IconRepository {
    private val drawables = HashMap<Int, Drawable>()

    fun getSearchSource(): IconPack = source

    override fun getDrawable(resId: Int): Drawable? = drawables[resId]

    override suspend fun loadIcon(resId: Int): Drawable? = drawables[resId]
        ?: withContext(Dispatchers.IO) { source.getDrawable(resId, launcher.iconManager.iconDensity) }
            ?.also { drawables[resId] = it }

    override fun persistIcon(resource: IconResource) {
        launcher.iconManager.iconCache.setCustomIcon(target, resource)
        LauncherState.onIconChanged(launcher)
    }
}
