package dralalio.launcher.dialog

/** A model whose view holder is made by [factory] from this model and the container. */
class DialogContext(private val factory: (DialogContext, DialogContainer) -> DialogBase<out DialogModel>) : DialogModel() {
    override fun createViewHolder(container: DialogContainer) = factory(this, container)
}
