/*
 * Wraps an Action as a queueable model, so the dialog itself is built only when the manager comes
 * to show it on the then-attached container.
 */
package dralalio.launcher.dialog

import android.content.Context
import dralalio.launcher.core.AppServices

/** A model whose dialog is created by its [action]. */
class DialogRequest(val context: Context, val action: Action) : DialogModel() {
    constructor(app: AppServices, action: Action) : this(app.context, action)

    override fun createViewHolder(container: DialogContainer) = action.createDialog(container, this)

    interface Action {
        fun createDialog(container: DialogContainer, request: DialogRequest): DialogBase<out DialogModel>
    }
}
