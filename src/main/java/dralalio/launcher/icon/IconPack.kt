package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import dralalio.launcher.R
import org.xmlpull.v1.XmlPullParser

/** An icon pack: its resources and its appfilter, the map of "package/class" to drawable name. */
open class IconPack(val packageName: String, val resources: Resources, private val appFilter: Map<String, String>) {

    open fun getIcon(component: ComponentName, density: Int): Drawable? =
        appFilter[component.flattenToString()]?.let { getDrawable(getId(it), density) }

    fun getDrawable(resId: Int, density: Int): Drawable? =
        if (resId == 0) null else resources.getDrawableForDensity(resId, density, null)

    fun getId(name: String): Int = resources.getIdentifier(name, "drawable", packageName)

    /** The pack's drawables, each once, in appfilter order. */
    fun listIcons(): List<IconResource> =
        appFilter.values.distinct().map { getId(it) }.filter { it != 0 }.map { IconResource(this, it) }
}

object IconPackFactory {
    /** Reads an installed icon pack app; throws when the app or its appfilter cannot be read. */
    fun create(context: Context, packageName: String): IconPack {
        val res = context.packageManager.getResourcesForApplication(packageName)
        val xmlId = res.getIdentifier("appfilter", "xml", packageName)
        if (xmlId == 0) throw Resources.NotFoundException("$packageName has no appfilter")
        val filter = LinkedHashMap<String, String>()
        res.getXml(xmlId).use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
                val component = parser.getAttributeValue(null, "component") ?: continue
                val drawable = parser.getAttributeValue(null, "drawable") ?: continue
                filter[component.removePrefix("ComponentInfo{").removeSuffix("}")] = drawable
            }
        }
        return IconPack(packageName, res, filter)
    }
}

/** The built-in pack that draws every app as a plain dot. */
class DotsIconPack(private val context: Context) : IconPack("~dots~", context.resources, emptyMap()) {
    override fun getIcon(component: ComponentName, density: Int): Drawable =
        ShapeDrawable(OvalShape()).apply { paint.color = context.getColor(R.color.on_background_light) }
}

/** An icon pack choice: null package means no pack. */
data class IconPackOption(val packageName: String?, val label: String?)
