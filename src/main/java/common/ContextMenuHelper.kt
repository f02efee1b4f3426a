package common

import app.launcher.ItemInfo
import app.launcher.LaunchSource
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

/** An item's menu on the home screen: open it, or remove it where it can be removed. */
class ContextMenuHelper(private val component: AppComponent, private val activity: HomeActivity) {
    fun open(item: ItemInfo, source: LaunchSource?) {
        component.dialogManager.show { builder ->
            builder.setSummary(item.getTitleText())
            builder.setPositiveButtonRes(R.string.item_menu_open) { dialog, _ ->
                dialog.dismiss()
                item.performOpen(activity, null, source)
            }
            builder.setMessageResWithButtons(R.string.item_menu_change_icon) { dialog, _ ->
                dialog.dismiss()
                component.iconManager.openIconSearch(component, item)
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
}
