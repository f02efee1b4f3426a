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
            }
        }
    }
}
