package common

import app.launcher.ItemInfo
import app.launcher.LaunchSource
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogBuilder
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.widget.WidgetItem

/** An item's menu on the home screen: open it (a widget: size it), or remove it where it can be removed. */
class ContextMenuHelper(private val component: AppComponent, private val activity: HomeActivity) {
    fun open(item: ItemInfo, source: LaunchSource?) {
        component.dialogManager.show { builder ->
            builder.setSummary(item.getTitleText())
            if (item is WidgetItem) {
                builder.setPositiveButtonRes(R.string.widget_menu_width) { _, _ -> showWidgetWidth(item) }
                builder.setMessageResWithButtons(R.string.widget_menu_height) { _, _ -> showWidgetHeight(item) }
            } else {
                builder.setPositiveButtonRes(R.string.item_menu_open) { dialog, _ ->
                    dialog.dismiss()
                    item.performOpen(activity, null, source)
                }
                builder.setMessageResWithButtons(R.string.item_menu_change_icon) { dialog, _ ->
                    dialog.dismiss()
                    component.iconManager.openIconSearch(component, item)
                }
            }
            if (item.canBeDeleted()) builder.setNeutralButton(R.string.item_menu_remove) { dialog, _ ->
                dialog.dismiss()
                item.onUnbind(activity)
            } else {
                // Apps can't be removed from the list, only hidden and shown again.
                val blacklist = component.model.blacklist
                val hidden = item in blacklist.hiddenApps
                builder.setNeutralButton(if (hidden) R.string.item_menu_unhide else R.string.item_menu_hide) { dialog, _ ->
                    dialog.dismiss()
                    blacklist.setHidden(item, !hidden)
                }
            }
        }
    }

    /** The widget's width as a share of its row, its alignment (flag 64) and its margins (layout mode 1: none). */
    private fun showWidgetWidth(item: WidgetItem) = component.dialogManager.show(DialogBuilder<Int>(component) {
        setTitle(R.string.widget_menu_width)
        PERCENTS.forEach { (percent, title) -> addOption(percent, title) }
        value = item.widthPercent
        addToggle(START_ALIGNED, R.string.widget_align_start, checked = item.hasFlags(64))
        addToggle(FULL_WIDTH, R.string.widget_full_width, checked = item.layoutMode == 1)
        addSelectionListener { selected ->
            item.updateWidthPercent(value!!)
            item.setStartAligned(START_ALIGNED in selected)
            item.layoutMode = if (FULL_WIDTH in selected) 1 else 0
            save(item)
        }
    })

    /** The widget's height as a share of the largest a widget may take, within the widget's own bounds. */
    private fun showWidgetHeight(item: WidgetItem) = component.dialogManager.show(DialogBuilder<Int>(component) {
        val max = activity.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        setTitle(R.string.widget_menu_height)
        PERCENTS.forEach { (percent, title) -> addOption(percent, title) }
        value = item.heightPx * 100 / max
        addSelectionListener {
            item.setDefaultHeightPx(item.clampResizeHeight(max * value!! / 100))
            save(item)
        }
    })

    /** Stores the widget's size, flags and layout mode, and lays its row out again at once. */
    private fun save(item: WidgetItem) {
        item.pushWidgetSize()
        item.persistFlags()
        component.database.widgetDao.updateLayoutMode(item.getItemKey().id, item.layoutMode)
        component.screenHost.itemAdapter.refreshItem(item, true)
    }

    private companion object {
        const val START_ALIGNED = -1
        const val FULL_WIDTH = -2
        val PERCENTS = listOf(25 to R.string.percent_25, 50 to R.string.percent_50, 75 to R.string.percent_75, 100 to R.string.percent_100)
    }
}
