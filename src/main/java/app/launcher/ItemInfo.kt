/*
 * Base type for launcher list entries that holds a title, subtitle, icon, group and two span
 * values, all filled in once by bind after an id check against the item's key. Icons are loaded
 * lazily: loadIconAsync fetches getDefaultIcon on the IO dispatcher and marks the icon ready, and
 * both setImageAsync and the remove-confirmation dialog go through it. Equality and hashing depend
 * only on the ItemKey. A preference picks between two sort orders, and shouldRefresh limits
 * refreshes to one per half-hour window.
 */
package app.launcher

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppServices
import dralalio.launcher.core.LauncherActivity
import dralalio.launcher.dialog.ConfirmDialog
import dralalio.launcher.scrollbar.ScrollbarSettings
import dralalio.launcher.util.ActivityOptionsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Comparator
import java.util.concurrent.atomic.AtomicInteger

abstract class ItemInfo(
    private val launcher: AppServices,
    private val packageUser: PackageUserFilter,
    private val itemKey: ItemKey,
) : LauncherItem {
    companion object {
        /**
         * Larger spans sort first because they are negated: in the same group, spanX 2 gives -2
         * and comes before spanX 1 (-1). Higher key ids likewise come first as the last tie-break.
         */
        private val smartComparator = compareBy<ItemInfo>({ it.getGroup() }, { -it.getSpanX() }, { -it.getSpanY() },
            { it.getSubtitle() }, { -it.getItemKey().id })
        /**
         * Same order as the smart one but without the span keys.
         */
        private val titleComparator = compareBy<ItemInfo>({ it.getGroup() }, { it.getSubtitle() },
            { -it.getItemKey().id })

        fun getComparator(launcher: AppServices): Comparator<ItemInfo> {
            // The preference is read on every call, and an unset key counts as true.
            val enabled = launcher.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true)
            return if (enabled) smartComparator else titleComparator
        } }

    private val context = launcher.context
    @JvmField
    protected var group: ScrollbarSettings? = null
    private var icon: Drawable? = null
    private var iconResource = 0
    private var title: String? = null
    private var subtitle: String? = null
    private val spanX = AtomicInteger()
    private val spanY = AtomicInteger()
    /**
     * Set by bind when the icon is non-null and by loadIconAsync after a load, and checked before
     * any icon fetch.
     */
    private var iconReady = false
    /**
     * Starts at 0, so the first shouldRefresh call with any non-negative time returns true.
     */
    private var nextAllowedTime = 0L

    protected open fun setGroup(group: ScrollbarSettings?) {
        this.group = group
    }

    override fun getTitle(): CharSequence {
        // Throws NullPointerException if called before bind has set a title.
        return title!!
    }

    open fun setIconReady(iconReady: Boolean) {
        this.iconReady = iconReady
    }

    abstract fun performOpen(from: LauncherActivity, view: View? = null, source: LaunchSource? = null,
                             options: Bundle? = ActivityOptionsHelper.fromView(view))

    protected fun bind(id: Int,
                       title: String, subtitle: String, icon: Drawable?, iconResource: Int, group: ScrollbarSettings?, spanX: Int, spanY: Int) {
        // Precondition: the id given to bind must equal the key's id, otherwise
        // IllegalArgumentException.
        if (id != itemKey.id)
            throw IllegalArgumentException("id doesn't match: $id vs ${itemKey.id}")
        this.title = title
        this.subtitle = subtitle
        this.iconResource = iconResource
        setGroup(group)
        this.spanX.set(spanX)
        this.spanY.set(spanY)
        // The icon is set before readiness because readiness is derived from getIcon(). A null
        // icon leaves the item not ready, so a later load falls back to getDefaultIcon.
        setIcon(icon)
        setIconReady(getIcon() != null)
    }

    open fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    /** The row [view] now shows this item for [trace]; a tap on it opens this item from there. */
    open fun onItemBound(trace: LaunchSource, view: View, item: EntryListItem) {
        view.tag = trace
    }

    open fun onPreviewBounds(from: LauncherActivity, rect: Rect, options: Bundle?) {
    }

    open fun canBeDeleted(): Boolean {
        return false
    }

    fun getItemKey(): ItemKey {
        return itemKey
    }

    fun getSubtitle(): String {
        return subtitle!!
    }

    abstract override fun getDefaultIcon(): Drawable?

    open fun getGroup(): ScrollbarSettings {
        return group!!
    }

    fun getTitleText(): String {
        return title!!
    }

    override fun isShortcut(): Boolean {
        return false
    }

    open fun isDeletable(): Boolean {
        return false
    }

    fun openMenu(from: LauncherActivity, source: LaunchSource?) {
        launcher.settingsStore.open(from, this, source)
    }

    override fun getIcon(): Drawable? {
        return icon
    }

    fun getSpanX(): Int {
        return spanX.get()
    }

    fun getSpanY(): Int {
        return spanY.get()
    }

    protected fun getLauncher(): AppServices {
        return launcher
    }

    fun getIconResource(): Int {
        return iconResource
    }

    fun setImageAsync(imageView: IconView) {
        if (isIconReady()) {
            imageView.setImageDrawable(getIcon())
        } else {
            // The load runs in the launcher's coroutine scope, and the job is passed to setEmpty
            // on the view.
            val job = launcher.launch {
                loadIconAsync()
                // The isActive check means a cancelled job never sets its image on the view.
                if (isActive) imageView.setLoadedImage(getIcon())
            }
            imageView.setEmpty(job)
        }
    }

    fun getCacheKey(): String {
        return packageUser.key
    }

    fun getPackageUser(): PackageUserFilter {
        return packageUser
    }

    override fun isIconReady(): Boolean {
        return iconReady
    }

    protected fun openRemoveConfirmationDialog(msg: Int, onClick: (ConfirmDialog, View) -> Unit) {
        launcher.launch {
            // The dialog opens only after the icon load finishes, so its header icon is already
            // resolved.
            val icon = loadIconAsync()
            launcher.dialogManager.show { dialog ->
                dialog.setSummary(getTitleText())
                dialog.setHeaderIcon(icon, false)
                dialog.setMessageRes(msg)
                dialog.setMessageResWithButtons(R.string.button_okay, action = onClick)
                dialog.setCancelButton()
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two instances with the same ItemKey are equal whatever their title or icon, which
        // matches hashCode.
        return if (this === other) true else other is ItemInfo && itemKey == other.itemKey
    }

    override fun hashCode(): Int {
        return itemKey.hashCode()
    }

    fun setSpanX(spanX: Int) {
        this.spanX.set(spanX)
    }

    open fun onUnbind(from: LauncherActivity) {
        // The base implementation always throws, so any subclass that gets unbound must override
        // this.
        throw UnsupportedOperationException()
    }

    open fun isSelectable(): Boolean {
        return false
    }

    open fun isPersistable(): Boolean {
        return false
    }

    open fun isEnabled(): Boolean {
        return true
    }

    suspend fun loadIconAsync(): Drawable? {
        if (!isIconReady()) {
            // The default icon is fetched off the main thread. Readiness is then set even when the
            // result is null, so a null default is not fetched again.
            setIcon(withContext(Dispatchers.IO) { getDefaultIcon() })
            setIconReady(true)
        }
        return getIcon()
    }

    protected fun getContext(): Context {
        return context
    }

    override fun toString(): String {
        return "${title!!}($itemKey)"
    }

    fun persist(): ItemInfo {
        // Throws IllegalStateException unless isPersistable returns true.
        check(isPersistable()) { "ItemInfo can only be persisted if isPersistable is set to true" }
        itemKey.persist()
        return this
    }

    fun shouldRefresh(now: Long): Boolean {
        // A throttle: with now=0 it returns true and sets the next time to 1800000, now=1000000
        // then returns false, and now=1800000 returns true again.
        return if (now >= nextAllowedTime) {
            nextAllowedTime = now + 1800000L // 1/2h
            true
        } else false
    }

    fun getItemId(): Int {
        // Returns the key's iconId, not the id that bind checks and the comparators use.
        return itemKey.iconId
    }
}
