package dralalio.launcher.item_info

import app.launcher.ItemInfo
import app.launcher.LaunchSource

/** A list row that opens the info of [openHandler]. */
interface ItemInfoRow : LaunchSource {
    val openHandler: ItemInfo
}
