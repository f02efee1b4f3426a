/*
 * Keeps one widget's layout state, loaded from a stored WidgetInfo: width percent, pixel height,
 * flag bits and layout mode. It turns that state into a pixel size and gravity for the host view,
 * and writes flags and size back through the widget DAO. Provider limits must come in through
 * applyProviderInfo before updateWidgetSize runs, because that method checks that both minimum
 * resize values are positive. sizeUpdated caches the last applied layout, and the setters that
 * change width, height or alignment clear it so the next update recomputes.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import common.ActivityTarget
import common.IconDrawable
import app.launcher.ItemInfo
import app.launcher.LaunchSource
import app.launcher.WidgetInfo
import common.ItemKey
import common.MathUtils
import common.PackageUserFilter
import common.ResourceUtils
import common.logErrorWithDefaults

import dralalio.launcher.R
import dralalio.launcher.core.AppServices
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.icon.loadIcon
import dralalio.launcher.scrollbar.ScrollbarSettings
import dralalio.launcher.util.SwitchCaseException

class WidgetItem(services: AppServices, info: WidgetInfo) :
    ItemInfo(services, PackageUserFilter(services, info.packageName, info.user), ItemKey(info.id, 1)) {

    /**
     * Stays zero until applyProviderInfo runs, and updateWidgetSize fails its check while it is
     * zero.
     */
    private var minResizeWidth: Int = 0
    private var minResizeHeight: Int = 0
    var heightPx: Int = 0
        private set
    private var widthPx: Int = 0
    var widgetId: Int = 0
    var widthPercent: Int = 0
        private set
    private var defaultHeightPx: Int = 0
    var layoutMode: Int = 0
    /**
     * Bits in mask 63 are cleared by clearFlags and tested by hasNoFlags, while bit 64 marks start
     * alignment.
     */
    private var flags: Int = 0
    var minHeight: Int = 0
        private set
    /**
     * Set only after updateWidgetSize has applied a layout and cleared by updateWidthPercent,
     * setStartAligned and setDefaultHeightPx, so a stale layout is recomputed on the next call.
     */
    private var sizeUpdated: Boolean = false
    var spanCount: Int = 0
    val hostInfo: ActivityTarget = ActivityTarget(getPackageUser(), info.providerClassName)
    var launchIntent: Intent? = null

    init {
        // Must be set before bindInfo, which throws when the ids differ.
        widgetId = info.widgetId
        bindInfo(info)
    }

    public override fun isSelectable(): Boolean = true

    public override fun isPersistable(): Boolean = true

    public override fun canBeDeleted(): Boolean = true

    private val density: Float
        get() = getContext().resources.displayMetrics.density

    private fun setMinResizeHeight(height: Int) {
        this.minResizeHeight = height
        // Height never drops below the default, e.g. 120 with a default of 200 gives 200, and any
        // earlier resized height is overwritten.
        this.heightPx = maxOf(height, defaultHeightPx)
    }

    fun applyProviderInfo(info: AppWidgetProviderInfo) {
        val resources = getContext().resources
        minResizeWidth = maxOf(info.minResizeWidth, resources.getDimensionPixelSize(R.dimen.widget_min_resize_width))
        setMinResizeHeight(MathUtils.clamp(
            info.minResizeHeight,
            resources.getDimensionPixelSize(R.dimen.widget_min_resize_height),
            resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        ))
        minHeight = info.minHeight
    }

    fun clearFlags() {
        // Clears only bits 0 to 5 and leaves the start-alignment bit 64 untouched.
        flags = flags and 63.inv()
    }

    public override fun getDefaultIcon(): Drawable {
            val context = getContext()
            val baseIcon = IconDrawable(
                context,
                ResourceUtils.getDrawable(context, R.drawable.ic_widgets_24dp),
                ResourceUtils.getColor(context, R.color.white),
                ResourceUtils.getColor(context, R.color.niagara_mid_blue)
            )
            return getLauncher().iconManager.iconCache.loadIcon(baseIcon, getPackageUser().icon)
        }

    fun hasNoFlags(): Boolean = (flags and 63) == 0

    fun setDefaultHeightPx(height: Int) {
        // Any resized height is discarded here, not only the default.
        this.defaultHeightPx = height
        this.heightPx = height
        this.sizeUpdated = false
    }

    fun persistFlags() {
        // Writes the in-memory flags as they stand, so bits must be changed through setFlagBits or
        // setStartAligned first.
        getLauncher().database.widgetDao.updateFlags(getItemKey().id, flags)
    }

    fun bindInfo(info: WidgetInfo) {
        if (info.widgetId != this.widgetId) {
            throw IllegalArgumentException("Widget id doesn't match")
        }
        this.widthPercent = info.widthPercent
        // Converting dp to px truncates, e.g. 100 dp at density 2.75 gives 275 px.
        this.defaultHeightPx = (info.heightDp * density).toInt()
        this.flags = info.flags
        this.layoutMode = info.layoutMode
        bind(info.id, info.title, info.subtitle, null, 0, ScrollbarSettings.defaultSettings(), 0, 0)
    }

    fun clampResizeHeight(height: Int): Int {
        val maxHeight = getContext().resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        // The lower bound comes from applyProviderInfo, so it is zero before that call.
        return MathUtils.clamp(height, minResizeHeight, maxHeight)
    }

    override fun performOpen(activity: LauncherActivity, view: View?, source: LaunchSource?, bundle: Bundle?) {
        // Widgets cannot be opened like other items, so this always throws.
        throw UnsupportedOperationException()
    }

    fun pushWidgetSize() {
        getLauncher().database.widgetDao.updateSize(
            getItemKey().id,
            widthPercent,
            (heightPx / density).toInt()
        )
    }

    fun setFlagBits(mask: Int, enabled: Boolean) {
        // With enabled false, only the bits in mask are cleared, e.g. mask 4 on flags 7 gives 3.
        flags = if (enabled) mask or flags else mask.inv() and flags
    }

    fun hasFlags(mask: Int): Boolean {
        // True only when every bit of mask is set, so a mask of 0 is always true.
        return flags and mask == mask
    }

    fun setStartAligned(startAligned: Boolean) {
        this.sizeUpdated = false
        flags = if (startAligned) flags or 64 else flags and 64.inv()
    }

    fun updateWidthPercent(percent: Int) {
        this.widthPercent = percent
        this.sizeUpdated = false
    }

    fun updateWidgetSize(root: View, host: AppWidgetHostView, force: Boolean) {
        if (!sizeUpdated || force) {
            // The width is zero before the first layout pass, so the method returns with
            // sizeUpdated still false and a later call retries.
            if (root.width <= 0) {
                RuntimeException("Root view width is zero. Aborting updating widget size").logErrorWithDefaults()
                return
            }

            check(
                minResizeWidth > 0 && minResizeHeight > 0 && root.width > 0 && heightPx > 0
            ) {
                "At least one widget dimension is invalid (<= 0): containerWidth=${root.width}, minResizeWidth=$minResizeWidth, minResizeHeight=$minResizeHeight, height=$heightPx"
            }

            val params = root.layoutParams as ViewGroup.MarginLayoutParams
            // Includes the current margins so the width stays the same when the margins are
            // reassigned for the mode.
            val containerWidth = root.width + params.marginStart + params.marginEnd
            val resources = getContext().resources
            // Mode 0 uses the tile margin on both sides, mode 1 uses none, and any other mode
            // throws.
            val pair = when (layoutMode) {
                0 -> {
                    val dimen = resources.getDimensionPixelSize(R.dimen.tile_horizontalMargin)
                    Pair(dimen, dimen)
                }
                1 -> Pair(0, 0)
                else -> throw SwitchCaseException(layoutMode)
            }

            params.marginStart = pair.first
            params.marginEnd = pair.second
            root.layoutParams = params

            val calculatedWidth = (containerWidth - pair.first - pair.second) - getLauncher().storage.scrollbarWidth
            // Example: container 1080, margins 24 each and scrollbar 12 give 1020, so 50% gives
            // 510 and 10% gives 102, which is raised to a minResizeWidth of 300, though the floor
            // never exceeds the available width.
            widthPx = maxOf((widthPercent.toFloat() / 100 * calculatedWidth).toInt(), minOf(calculatedWidth, minResizeWidth))

            val newWidth = (widthPx / density).toInt()
            val newHeight = (heightPx / density).toInt()
            // Sizes are sent in dp with equal min and max, and the call is posted to the current
            // thread's looper instead of being made directly.
            Handler().post { host.updateAppWidgetSize(null, newWidth, newHeight, newWidth, newHeight) }

            // Gravity.START when start-aligned, otherwise centered horizontally
            val gravity = if ((flags and 64) == 64) Gravity.START else Gravity.CENTER_HORIZONTAL
            // Replaces the host's layout params on every applied update.
            host.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, gravity)
            sizeUpdated = true
        }
    }

    public override fun onUnbind(activity: LauncherActivity) {
        // The item is removed from storage only inside the dialog's callback.
        openRemoveConfirmationDialog(R.string.dialog_remove_widget) { _, _ ->
            activity.launcher.storage.removeItem(this)
        }
    }
}
