/*
 * Defines a settings page as a Screen whose rows sit in a private list that setItems replaces and
 * itemList reads. On each refresh, refreshState calls openBlacklist for blacklist pages, then
 * hands the current rows to the screen host. Subclasses override openSettings or openBlacklist,
 * which otherwise return false, and supply the page's icon and header. Back goes to the parent
 * screen, or to Screen's default when there is no parent. Alongside are adapter rows for dividers
 * and headers, a row builder for one item and a sorting helper.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.R
import dralalio.launcher.core.ItemType
import dralalio.launcher.core.Launcher
import dralalio.launcher.scrollbar.ScrollbarSettings

enum class ItemCategory { BLACKLIST }

class ItemIcon(context: Context, @DrawableRes res: Int) {
    val drawable: Drawable? = context.getDrawable(res)
}

data class SectionHeader(val title: CharSequence, val order: Int = 0)

typealias HiddenAppsScreen = HiddenAppsItem

/** A settings page and its entry; the page is rebuilt on every refresh. Back returns to [parent]. */
abstract class SettingsItemBase(
    protected val launcher: Launcher, val category: ItemCategory, ids: Array<Int>, private val parent: Screen?
) : Screen(launcher) {
    protected val context: Context = launcher.context
    override val state = ScreenState.SETTINGS
    /** The scrollbar sections of the page. */
    var scrollbarSections: List<ScrollbarSettings> = emptyList()
    private var items: List<LauncherItem> = emptyList()
    override val itemList get() = items

    fun setItems(items: List<LauncherItem>) {
        this.items = items
    }

    open fun openSettings() = false
    open fun openBlacklist() = false

    open fun refreshState() {
        // The result of openBlacklist is ignored, so the rows are pushed whatever it returns.
        if (category == ItemCategory.BLACKLIST) openBlacklist()
        launcher.screenHost.updateItems(items, false)
    }

    override fun onRefresh() = refreshState()
    override fun onBack() = parent?.let { launcher.screenHost.navigateTo(it) } ?: super.onBack()

    abstract fun getIcon(): ItemIcon
    abstract fun getHeader(): SectionHeader
}

class DividerItem(launcher: Launcher, columns: Int) : AdapterItem(launcher, 1) {
    override fun onBindViewHolderInternal(holder: ItemAdapter.ViewHolder) {}
}

class HeaderItem(launcher: Launcher, @StringRes private val title: Int) : AdapterItem(launcher, 2) {
    /**
     * Binds only the title text, so the row's layout must hold a TextView with id title, or the
     * setText call fails on null.
     */
    override fun onBindViewHolderInternal(holder: ItemAdapter.ViewHolder) =
        holder.itemView.findViewById<TextView>(R.id.title).setText(title)
}

/** A page row that shows and opens [item]. */
fun ItemRow(launcher: Launcher, item: ItemInfo) = EntryListItem(ItemType.APP, dataSource = item)

object CollectionUtils {
    /** A copy of [items] in [comparator]'s order. */
    fun sortedCopy(items: Collection<ItemInfo>, comparator: Comparator<ItemInfo>): List<ItemInfo> = items.sortedWith(comparator)
}
