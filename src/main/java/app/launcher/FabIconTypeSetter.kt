/*
 * Saves a confirm dialog's answer into its owner's preferences as the FAB icon type.
 */
package app.launcher

import android.content.SharedPreferences
import dralalio.launcher.dialog.ConfirmDialog

object FabIconTypeSetter : (ConfirmDialog, Boolean) -> Unit {
    override fun invoke(dialog: ConfirmDialog, confirmed: Boolean) {
        val editor: SharedPreferences.Editor = dialog.getOwner()
            .preferences
            .edit()
        // Confirmed stores 2 and declined stores 1.
        editor.putInt("dralalio.launcher.key.FAB_ICON_TYPE",
            if (confirmed) 2 else 1)
        // apply() writes in the background and reports no success.
        editor.apply()
    }
}
