/*
 * Captures an icon pack's package name and a resource's entry name when constructed.
 */
package dralalio.launcher.icon

class IconResource(iconPack: IconPack, private val resId: Int) {

    private val packageName = iconPack.packageName
    private val entryName: String

    init {
        var name = ""
        // Any exception during lookup leaves the name empty instead of failing construction.
        try {
            val resourceEntryName: String? = iconPack.resources.getResourceEntryName(resId)
            if(resourceEntryName != null){
                name = resourceEntryName
            }
        } catch (e: Exception) { }
        entryName = name
    }

    fun getResId(): Int {
        return resId
    }

    fun getEntryName(): String {
        return entryName
    }

    fun getPackageName(): String {
        return packageName
    }
}
