/*
 * Collects a choice sheet's options, toggles and selection listeners through the block run at
 * construction, and passes itself to ChoiceDialog as the view. notifyChanged merges the selected
 * value with each checked toggle's id into a single set and gives that set to every listener.
 */
package dralalio.launcher.dialog

import android.graphics.drawable.Drawable
import app.launcher.ChoiceDialog
import dralalio.launcher.core.AppServices

/** A choice sheet's data: options (one selected [value]) and toggles; listeners get the selection when the sheet closes. */
class DialogBuilder<T>(launcher: AppServices, block: DialogBuilder<T>.() -> Unit) : DialogModel() {
    /** [label], when given, is shown in place of the [title] resource. */
    class Item<T>(val id: T, val title: Int, val summary: Int, val icon: (() -> Drawable?)?, var checked: Boolean, val label: CharSequence? = null)

    var title = 0
        private set
    var notice = 0
        private set
    var value: T? = null
    val options = ArrayList<Item<T>>()
    val toggles = ArrayList<Item<T>>()
    private val listeners = ArrayList<(Set<T>) -> Unit>()

    /**
     * The block runs after the fields above are initialized, so it can call setTitle, addOption
     * and addToggle.
     */
    init {
        block()
    }

    fun setTitle(resId: Int) {
        title = resId
    }

    fun setNotice(resId: Int) {
        notice = resId
    }

    fun addOption(id: T, title: Int, summary: Int = 0, icon: (() -> Drawable?)? = null) {
        options += Item(id, title, summary, icon, false)
    }

    fun addOption(id: T, label: CharSequence) {
        options += Item(id, 0, 0, null, false, label)
    }

    fun addToggle(id: T, title: Int, summary: Int = 0, checked: Boolean = false) {
        toggles += Item(id, title, summary, null, checked)
    }

    fun addSelectionListener(listener: (Set<T>) -> Unit) {
        listeners += listener
    }

    fun notifyChanged() {
        // A null value adds nothing, and an id that appears twice is kept once: value 2 with
        // toggle 5 checked and toggle 7 unchecked gives {2, 5}.
        val selection = setOfNotNull(value) + toggles.filter { it.checked }.map { it.id }
        listeners.forEach { it(selection) }
    }

    override fun createViewHolder(container: DialogContainer) = ChoiceDialog(container, this)
}
