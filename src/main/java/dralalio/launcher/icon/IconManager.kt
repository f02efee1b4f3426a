/*
 * Reads icon settings (shape, size, round icons, reshaping, icon pack) from SharedPreferences and
 * turns them into a shape path, a pixel size, a density and a loaded icon pack. The active shape
 * path lives in companion AtomicReferences shared by every instance: the init block seeds them
 * from the stored path, and refreshIconShape replaces them, persists the new path and starts an
 * icon reload. The icon pack is built at most once until setIconPack resets it, and the cached
 * icon list is kept only for the pack currently stored. Companion helpers convert between bitmaps,
 * drawables and PNG bytes.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View

import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.core.view.updateLayoutParams

import common.AppLogger
import common.BitmapIcon
import common.DrawableUtils
import app.launcher.ImageLoader
import app.launcher.ItemInfo
import app.launcher.SearchScreen
import common.IconsLoader
import common.SvgPathParser
import common.TintUtils

import dralalio.launcher.R
import dralalio.launcher.core.Launcher
import dralalio.launcher.core.LauncherState
import dralalio.launcher.dialog.DialogBuilder
import dralalio.launcher.util.SwitchCaseException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.launch

/**
 * Most settings are getters that read prefs on every access, so changes apply at once; iconSizePx
 * and iconDensity are fixed at construction and change only through setIconSizeType.
 */
class IconManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val scope: ImageLoader
) {
    // 1 = system, 2 = circle, 3 = squircle, 4 = rounded square
    private val iconShape: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SHAPE", 3)

    /**
     * Falls back to the resource integer when no size type is stored.
     */
    private val iconSizeType: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", defaultIconSizeType)

    /**
     * A stored shape outside 1..4 throws SwitchCaseException, so refreshIconShape fails for such a
     * value.
     */
    private val selectedShapePath: String
        get() =
            when (iconShape) {
                1 -> maskString(context)
                2 -> "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
                3 -> "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
                4 ->
                    "M50,0L80,0 A20,20,0,0 1 100,20 L100,80 A20,20,0,0 1 80,100 L20,100 " +
                        "A20,20,0,0 1 0,80 L 0,20 A20,20,0,0 1 20,0z"
                else -> throw SwitchCaseException(
                    iconShape
                )
            }

    val iconShapeTitle: Int
        get() = getShapeTitle(iconShape)

    /**
     * Set only by loadIconPack, so it stays null until that has run at least once.
     */
    private var iconPack: IconPack? = null
    private var cachedIcons: List<IconResource>? = null
    /**
     * Marks that loadIconPack has already run; setIconPack clears it so the next load builds the
     * pack again.
     */
    private val iconPackLoaded = AtomicBoolean(false)

    val defaultIconSizeType: Int
        get() = context.resources.getInteger(R.integer.default_icon_size_type)
    private val pm = context.packageManager
    /**
     * Property initializers run in declaration order, so this uses the stored size type at
     * construction; an unknown type throws here.
     */
    private var iconSizePx = getIconPixelSize(iconSizeType)
    var iconDensity = getNearestDpi(iconSizePx)
        private set
    /**
     * Is 0 when the platform has no such resource, which maskString checks.
     */
    private val maskResId = Resources.getSystem().getIdentifier("config_icon_mask", "string", "android")

    val isUseRoundIcons: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)

    val isReshapeNonAdaptiveIcons: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", true)

    val iconPackPackage: String?
        get() = prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)

    /**
     * Because the companion state is shared, constructing any IconManager overwrites the current
     * shape path with the stored one, or with the squircle path when none is stored.
     */
    init {
        val path = prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null)
            ?: "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
        shapePath.set(path)
        // Parsing once here lets getCachedShapePath return without parsing on each call.
        shapePathCache.set(SvgPathParser.parse(path))
    }

    @StringRes
    private fun getShapeTitle(shape: Int): Int =
        when (shape) {
            1 -> R.string.icon_shape_system
            2 -> R.string.icon_shape_circle
            3 -> R.string.icon_shape_squircle
            4 -> R.string.icon_shape_rounded_square
            else -> throw SwitchCaseException(
                shape
            )
        }

    /**
     * Uses the circle path when the system mask resource is missing.
     */
    private fun maskString(context: Context): String =
        if (maskResId == 0) {
            "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
        }
        else {
            context.resources.getString(maskResId)
        }

    /**
     * Shapes 2 to 4 are fixed strings, so only the system mask can differ from the stored path
     * without a preference change.
     */
    fun refreshIfSystemShape(launcher: Launcher) {
        if (iconShape == 1) {
            refreshIconShape(launcher)
        }
    }

    /**
     * Returns null for any option other than the stored pack, even when a list is cached.
     */
    fun getCachedIconsFor(option: IconPackOption): List<IconResource>? =
        if (iconPackPackage == option.packageName) {
            cachedIcons
        } else {
            null
        }

    /**
     * Each call builds a new IconCache with the current density and size.
     */
    fun createPreviewHelper() = IconCache(context, this, scope, iconDensity, iconSizePx)

    /**
     * Created on first access, so a later setIconSizeType does not change this instance.
     */
    val iconCache by lazy { createPreviewHelper() }

    /**
     * Nothing happens unless the path differs or force is set; the shared path is updated before
     * the reload starts, so the loader sees the new shape.
     */
    fun refreshIconShape(launcher: Launcher, force: Boolean = false) {
        val old = shapePath.get()
        val cur = selectedShapePath
        if (old != cur || force) {
            LauncherState.onIconChanged(launcher)
            prefs.edit { putString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", cur) }
            shapePath.set(cur)
            shapePathCache.set(SvgPathParser.parse(cur))
            launcher.launch {
                IconsLoader(launcher, IconsLoader.Mode.ALL_ICONS, false).execute()
            }
        }
    }

    /**
     * Maps size types -1..6 to dimension resources; for example 0 gives app_icon_size_b in pixels,
     * and any other type throws.
     */
    fun getIconPixelSize(sizeType: Int): Int {
        @DimenRes val res = when (sizeType) {
            -1 -> R.dimen.app_icon_size_a
            0 -> R.dimen.app_icon_size_b
            1 -> R.dimen.app_icon_size_c
            2 -> R.dimen.app_icon_size_d
            3 -> R.dimen.app_icon_size_e
            4 -> R.dimen.app_icon_size_f
            5 -> R.dimen.app_icon_size_g
            6 -> R.dimen.app_icon_size_h
            else -> throw SwitchCaseException(sizeType)
        }
        return context.resources.getDimensionPixelSize(res)
    }

    @Synchronized
    fun loadIconPack(): IconPack? {
        if (iconPackLoaded.getAndSet(true)) {
            return iconPack
        }
        iconPack = createIconPack(iconPackPackage)
        return iconPack
    }

    /**
     * A null package gives null; any exception from the factory also gives null, so a missing or
     * broken pack behaves like no pack.
     */
    fun createIconPack(packageName: String?): IconPack? {
        return packageName?.let {
            when (packageName) {
                "~dots~" -> DotsIconPack(context)
                else ->
                    try {
                        IconPackFactory.create(context, packageName)
                    } catch (e: Exception) {
                        null
                    }
            }
        }
    }

    /**
     * Sets width and height to the same value, by default the current icon size.
     */
    fun setViewSize(view: View, size: Int = iconSizePx) =
        view.updateLayoutParams {
            height = size
            width = size
        }

    /**
     * Updates only this instance's size and density; it writes no preference and does not rebuild
     * iconCache.
     */
    fun setIconSizeType(sizeType: Int) {
        iconSizePx = getIconPixelSize(sizeType)
        iconDensity = getNearestDpi(iconSizePx)
    }

    /**
     * Storing a null option clears the package and label, which SharedPreferences treats as
     * removing them; the cache is cleared before the reload so icons are not taken from the old
     * pack.
     */
    fun setIconPack(launcher: Launcher, option: IconPackOption?) {
        this.iconPackLoaded.set(false)
        prefs.edit {
            putString("dralalio.launcher.key.ICON_PACK_PACKAGE", option?.packageName)
            putString("dralalio.launcher.key.ICON_PACK_LABEL", option?.label)
        }
        this.clearCachedIcons()
        launcher.launch { IconsLoader(launcher, IconsLoader.Mode.APP_ICONS_WITHOUT_LAUNCHER_ICON).execute() }
    }

    /** The item menu's change-icon entry: searches the chosen installed icon pack for the item's icon. */
    fun openIconSearch(launcher: Launcher, item: ItemInfo): Boolean {
        // Returns false with no search when there is no pack or when the pack is the dots pack.
        val pack = loadIconPack()?.takeIf { it !is DotsIconPack } ?: return false
        val search = CustomIconSearch(launcher, IconSearchRepository(launcher, pack, item.getPackageUser().icon))
        return launcher.screenHost.navigateTo(SearchScreen(launcher, search), true)
    }

    fun scaleIconView(view: View) {
        // For a 48 px icon this gives (48 * 0.9167).toInt() = 44.
        val scaledSize = (iconSizePx * 0.9167).toInt()
        setViewSize(view, scaledSize)
    }

    /**
     * A list for a pack other than the stored one is dropped.
     */
    fun setCachedIcons(option: IconPackOption, value: List<IconResource>?) {
        if (iconPackPackage == option.packageName) {
            cachedIcons = value
        }
    }

    private fun clearCachedIcons() {
        cachedIcons = null
    }

    fun showShapeDialog(launcher: Launcher) {
        launcher.dialogs.show(
            DialogBuilder<Int>(launcher) {
                val previewHelper = launcher.iconManager.createPreviewHelper()
                setTitle(R.string.icon_shape)
                // Reads the field rather than calling loadIconPack, so the notice appears only
                // after a pack has been loaded.
                if (this@IconManager.iconPack != null) {
                    setNotice(R.string.icon_shape_notice)
                }
                // Sets the option order in the dialog; the system shape comes last and has no
                // preview icon.
                for (style in listOf(2, 3, 4, 1)) {
                    val previewIconRes = when (style) {
                        2 -> R.drawable.ic_circle_24dp
                        3 -> R.drawable.ic_squircle_24dp
                        4 -> R.drawable.ic_rounded_rectangle_24dp
                        1 -> null
                        else -> throw SwitchCaseException(iconShape)
                    }
                    @StringRes val desc = getShapeTitle(style)
                    addOption(
                        style,
                        desc,
                        summary = if (style == 3) R.string.option_default else 0,
                        icon = {
                            previewIconRes?.let {
                                val drawable = DrawableUtils.getDrawable(this@IconManager.context, previewIconRes)
                                TintUtils.setTint(
                                    drawable,
                                    DrawableUtils.getColor(this@IconManager.context, R.color.on_background_light)
                                )
                                // Draws the tinted shape through the preview IconCache on the
                                // launcher's background colour.
                                previewHelper.renderPreview(drawable, launcher.colorScheme.background)
                            }
                        }
                    )
                }
                // The starting values are kept so the listener can tell whether anything changed.
                val initial = iconShape
                value = initial
                val reshapeNonAdaptiveInitial = isReshapeNonAdaptiveIcons
                // Int.MIN_VALUE identifies the reshape toggle among the selected values
                addToggle(
                    Int.MIN_VALUE,
                    R.string.icon_shape_reshape_toggle_title,
                    summary = R.string.icon_shape_reshape_toggle_summary,
                    checked = reshapeNonAdaptiveInitial
                )
                // The selected set holds the shape and, when the toggle is on, Int.MIN_VALUE; the
                // first other value is taken as the shape.
                addSelectionListener { value->
                    val reshapeNonAdaptiveEnabled = value.contains(Int.MIN_VALUE)
                    val shape = value.first { it != Int.MIN_VALUE }
                    // Reload icons when one of the options gets updated
                    if (!(initial == shape && reshapeNonAdaptiveInitial == reshapeNonAdaptiveEnabled)) {
                        launcher.prefs.edit { putInt("dralalio.launcher.key.ICON_SHAPE", shape) }
                        launcher.prefs.edit { putBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", reshapeNonAdaptiveEnabled) }
                        // force is needed because changing only the reshape toggle leaves the path
                        // equal, and refreshIconShape would otherwise skip the reload.
                        this@IconManager.refreshIconShape(launcher, force = true)
                    }
                }
            }
        )
    }

    companion object {
        /**
         * Shared by all instances and null until an IconManager has been constructed.
         */
        val shapePath = AtomicReference<String>()
        private val shapePathCache = AtomicReference<Path>()

        /**
         * Returns the same Path object on every call until the next refresh; createShapePath
         * parses a new one each time.
         */
        fun getCachedShapePath(): Path = shapePathCache.get()

        fun createShapePath(): Path = SvgPathParser.parse(shapePath.get())

        /**
         * Returns the smallest density at which a 48 dp icon is at least size pixels, or XXXHIGH
         * when none is. Example for 144: XXXHIGH gives 192, XXHIGH gives 144, XHIGH gives 96, so
         * XXHIGH (480) is returned.
         */
        fun getNearestDpi(size: Int): Int {
            var minDensity: Int = DisplayMetrics.DENSITY_XXXHIGH

            val densities = intArrayOf(
                DisplayMetrics.DENSITY_LOW,
                DisplayMetrics.DENSITY_MEDIUM,
                DisplayMetrics.DENSITY_TV,
                DisplayMetrics.DENSITY_HIGH,
                DisplayMetrics.DENSITY_XHIGH,
                DisplayMetrics.DENSITY_XXHIGH,
                DisplayMetrics.DENSITY_XXXHIGH
            )
            // Walking from high to low density, each match overwrites the last, so the smallest
            // match wins.
            for (density in densities.reversed()) {
                val iconSize = 48 * density.toFloat() / DisplayMetrics.DENSITY_DEFAULT
                if (iconSize >= size) {
                    minDensity = density
                }
            }
            return minDensity
        }

        fun bitmapToPng(bitmap: Bitmap): ByteArray? =
            try {
                // The buffer starts at four bytes per pixel, enough for the uncompressed data.
                val stream = ByteArrayOutputStream(bitmap.width * bitmap.height * 4)
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()
                stream.toByteArray()
            } catch (e: IOException) {
                AppLogger.error(e, "Could not write bitmap")
                null
            }

        /**
         * Null input, undecodable data (decodeByteArray returns null) and decoder exceptions all
         * give null.
         */
        fun decodeBitmapIcon(bytes: ByteArray?): BitmapIcon? {
            if (bytes == null) {
                return null
            }
            val bitmap = try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
            } catch (e: Exception) {
                null
            }
            return bitmap?.let { BitmapIcon(it) }
        }

        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            }
            // Bitmap-backed drawables return their bitmap directly without drawing.
            if (drawable is BitmapIcon) {
                return drawable.bitmap
            }
            if (drawable is BitmapDrawable) {
                drawable.bitmap?.let { return it }
            }
            val bitmap =
                if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
                    Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
                } else {
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
            if (bitmap != null) {
                val c = Canvas(bitmap)
                // This changes the drawable's own bounds to the bitmap size.
                drawable.setBounds(0, 0, c.width, c.height)
                drawable.draw(c)
                return bitmap
            }
            return null
        }
    }
}
