package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.edit
import app.launcher.ImageLoader

/** Draws icons at the icon size: from the icon pack or a custom pick, masked with the icon shape. */
class IconCache(
    private val context: Context,
    val iconManager: IconManager,
    loader: ImageLoader,
    val density: Int,
    val sizePx: Int
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Stores the icon picked for an entry as "iconPackPackage/entryName" under the entry's key name. */
    fun setCustomIcon(key: IconKey, icon: IconResource?) = prefs.edit {
        if (icon == null) remove(key.getName()) else putString(key.getName(), "${icon.getPackageName()}/${icon.getEntryName()}")
    }

    fun getCustomIcon(key: IconKey): Drawable? {
        val name = prefs.getString(key.getName(), null) ?: return null
        val (pkg, entry) = name.split('/', limit = 2)
        val pack = iconManager.loadIconPack()?.takeIf { it.packageName == pkg }
            ?: iconManager.createIconPack(pkg) ?: return null
        return pack.getDrawable(pack.getId(entry), density)
    }

    fun renderPreview(drawable: Drawable, background: Int): Drawable? {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawPath(scaledShape(), Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background })
        val inset = sizePx / 6
        drawable.setBounds(inset, inset, sizePx - inset, sizePx - inset)
        drawable.draw(canvas)
        return BitmapDrawable(context.resources, bitmap)
    }

    /** Masks adaptive icons, and other icons when reshaping is on, with the current shape path. */
    fun shape(icon: Drawable): Drawable {
        val adaptive = icon is AdaptiveIconDrawable
        if (!adaptive && !iconManager.isReshapeNonAdaptiveIcons) return icon
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.clipPath(scaledShape())
        if (adaptive) {
            // The adaptive layers are 108 units wide around the visible 72.
            val extra = sizePx / 4
            icon.setBounds(-extra, -extra, sizePx + extra, sizePx + extra)
            icon.background?.let { it.bounds = icon.bounds; it.draw(canvas) }
            icon.foreground?.let { it.bounds = icon.bounds; it.draw(canvas) }
        } else {
            canvas.drawColor(Color.WHITE)
            val inset = sizePx / 8
            icon.setBounds(inset, inset, sizePx - inset, sizePx - inset)
            icon.draw(canvas)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun scaledShape(): Path =
        Path(IconManager.getCachedShapePath()).apply {
            transform(Matrix().apply { setScale(sizePx / 100f, sizePx / 100f) })
        }

    companion object {
        private const val PREFS_NAME = "custom_icons"
    }
}

/**
 * The icon source of items and shortcuts: the icon picked for [key], else the icon pack's icon for
 * [component], else [base]; all drawn with the icon shape.
 */
fun IconCache.loadIcon(base: Drawable, key: IconKey?, component: ComponentName? = null): Drawable =
    shape(key?.let { getCustomIcon(it) } ?: component?.let { iconManager.loadIconPack()?.getIcon(it, density) } ?: base)
