/*
 * Adapter item that shows one icon pack resource with a cleaned-up label. Binding sets the title
 * at once. If the holder lacks the repository's current drawable, binding starts a coroutine to
 * load the icon. A tap, routed through the view tag to open, saves the item's IconResource through
 * the shared repository.
 */
package dralalio.launcher.icon

import android.view.View
import app.launcher.AdapterItem
import app.launcher.IconViewHolder
import app.launcher.ItemAdapter
import app.launcher.Openable
import dralalio.launcher.core.Launcher
import dralalio.launcher.util.NameSanitizer
import dralalio.launcher.util.PreferenceHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconItem(
    launcher: Launcher,
    private val repository: IconRepository,
    private val icon: IconResource
) : AdapterItem(launcher, 15), Openable {

    /**
     * Computed once, on first access, from the resource entry name, and reused on every later
     * bind.
     */
    private val label by PreferenceHelper.fastLazy {
        NameSanitizer.sanitize(getIconResource().getEntryName(), false)
    }

    override fun onBindViewHolderInternal(holder: ItemAdapter.ViewHolder) {
        require(holder is IconViewHolder)
        val icon = repository.getDrawable(getIconResource().getResId())
        holder.titleView.text = label
        if (!holder.isIconSet(icon)) {
            // Held weakly so a pending load does not keep a holder alive; if the holder has been
            // collected, the loaded drawable is dropped.
            val holderRef = WeakReference(holder)
            holder.setJob(scope.launch {
                // A null result ends the job and leaves whatever icon the holder already shows.
                val icon = repository.loadIcon(getIconResource().getResId()) ?: return@launch
                // A coroutine cancelled during the suspending load discards its drawable instead
                // of setting it.
                if (!isActive) return@launch
                holderRef.get()?.setIconDrawable(icon)
            })
        }
    }

    override fun onBindView(holder: ItemAdapter.ViewHolder, view: View) {
        super.onBindView(holder, view)
        // A tap on the view reaches this icon through the tag.
        view.tag = this
    }

    /** A tapped icon is persisted through the repository. */
    override fun open(view: View) {
        repository.persistIcon(icon)
    }

    fun getIconResource(): IconResource {
        return icon
    }
}
