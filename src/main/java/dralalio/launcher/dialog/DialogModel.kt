package dralalio.launcher.dialog

/** A dialog's data; makes its view holder for the container it is shown on. */
abstract class DialogModel {
    abstract fun createViewHolder(container: DialogContainer): DialogBase<out DialogModel>
}
