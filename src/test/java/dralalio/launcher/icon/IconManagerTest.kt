package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.util.Xml
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import app.launcher.AppItem
import app.launcher.SearchScreen
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import java.io.StringReader
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class IconManagerTest {
    private val app = LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())
    private val im = app.iconManager
    private val key = "dralalio.launcher.key."
    private val icNames = android.R.drawable::class.java.fields.map { it.name }.filter { it.startsWith("ic_") }

    private fun settle() = repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

    /** An app of another package in the model, its icon loaded. */
    private fun appItem(): AppItem {
        val ai = ActivityInfo().apply {
            packageName = "com.example.app"; name = "com.example.app.Main"; nonLocalizedLabel = "Mail"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.app" }
        }
        val cls = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = cls.getConstructor(ActivityInfo::class.java, Class.forName("android.content.pm.IncrementalStatesInfo"),
            UserHandle::class.java).newInstance(ai, null, Process.myUserHandle())
        val info = LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, cls)
            .apply { isAccessible = true }.newInstance(app.context, internal)
        return AppItem(app, info, 0).also { app.workspace.items = listOf(it); runBlocking { it.loadIconAsync() } }
    }

    /** Installs "test.pack": its appfilter maps com.example.app to ic_menu_add and lists every framework ic_ drawable. */
    private fun installPack() {
        shadowOf(app.context.packageManager).installPackage(PackageInfo().apply {
            packageName = "test.pack"; applicationInfo = ApplicationInfo().apply { packageName = "test.pack" }
        })
        val filter = "<resources><item component=\"ComponentInfo{com.example.app/com.example.app.Main}\" drawable=\"ic_menu_add\"/>" +
            icNames.joinToString("") { "<item component=\"ComponentInfo{p/$it}\" drawable=\"$it\"/>" } + "</resources>"
        val base = app.context.resources
        ShadowPackageManager.resources["test.pack"] = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getIdentifier(name: String, type: String, pkg: String?) =
                if (type == "xml") (if (name == "appfilter") 1 else 0) else super.getIdentifier(name, type, "android")

            override fun getXml(id: Int): XmlResourceParser {
                val p = Xml.newPullParser().apply { setInput(StringReader(filter)) }
                return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, a ->
                    if (m.name == "close") null else m.invoke(p, *(a ?: emptyArray()))
                } as XmlResourceParser
            }
        }
    }

    @Test
    fun shapeDialogWritesChoiceAndReloadsIcons() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val item = appItem()
        val old = item.getIcon()
        im.showShapeDialog(app)
        settle()
        val options = activity.findViewById<RadioGroup>(R.id.choice_options)
        val buttons = (0 until options.childCount).map { options.getChildAt(it) as CompoundButton }
        assertEquals(listOf("Circle", "Squircle\nDefault", "Rounded square", "System"), buttons.map { it.text.toString() })
        assertEquals(listOf(true, true, true, false), buttons.map { it.compoundDrawablesRelative[0] != null })
        assertTrue(buttons[1].isChecked)
        val toggle = activity.findViewById<LinearLayout>(R.id.choice_toggles).getChildAt(0) as CompoundButton
        assertTrue(toggle.isChecked)
        buttons[0].performClick()
        toggle.performClick()
        activity.rootView.getChildAt(activity.rootView.childCount - 1).performClick()
        settle()
        assertEquals(2, app.prefs.getInt("${key}ICON_SHAPE", 0))
        assertFalse(app.prefs.getBoolean("${key}RESHAPE_NON_ADAPTIVE_ICONS", true))
        assertEquals("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0", IconManager.shapePath.get())
        assertEquals(IconManager.shapePath.get(), app.prefs.getString("${key}ADAPTIVE_ICON_SHAPE_PATH", null))
        assertTrue(item.isIconReady())
        assertNotSame(old, item.getIcon())
    }

    @Test
    fun shapePathsParseToTheHundredBox() {
        for (shape in 2..4) {
            app.prefs.edit().putInt("${key}ICON_SHAPE", shape).commit()
            im.refreshIconShape(app)
            val b = RectF().also { IconManager.getCachedShapePath().computeBounds(it, true) }
            assertEquals("shape $shape", listOf(0, 0, 100, 100), listOf(b.left, b.top, b.right, b.bottom).map { Math.round(it) })
        }
        settle()
    }

    @Test
    fun iconSizeTypeGivesPixelSizeAndNearestDensity() {
        val px = im.getIconPixelSize(6)
        assertEquals(app.context.resources.getDimensionPixelSize(R.dimen.app_icon_size_h), px)
        im.setIconSizeType(6)
        assertEquals(IconManager.getNearestDpi(px), im.iconDensity)
        assertThrows(SwitchCaseException::class.java) { im.getIconPixelSize(7) }
        // The lowest density whose 48dp icon reaches the size; none reaching it keeps XXXHIGH.
        assertEquals(listOf(120, 240, 240, 480, 640, 640), listOf(36, 64, 72, 100, 192, 1000).map { IconManager.getNearestDpi(it) })
    }

    @Test
    fun choosingPacksReloadsIconsAndUnreadablePacksGiveNone() {
        val item = appItem()
        val old = item.getIcon()
        im.setIconPack(app, IconPackOption("~dots~", "Dots"))
        settle()
        assertEquals("~dots~", im.iconPackPackage)
        assertTrue(im.loadIconPack() is DotsIconPack)
        assertNotSame(old, item.getIcon())
        assertNull(im.createIconPack("no.such.pkg"))
        shadowOf(app.context.packageManager).installPackage(PackageInfo().apply { packageName = "no.appfilter" })
        assertNull(im.createIconPack("no.appfilter"))
        installPack()
        val pack = im.createIconPack("test.pack")!!
        assertNotNull(pack.getIcon(ComponentName("com.example.app", "com.example.app.Main"), im.iconDensity))
        assertNull(pack.getIcon(ComponentName("com.example.app", "com.example.app.Other"), im.iconDensity))
    }

    @Test
    fun iconSearchPagesResultsAndPickPersists() {
        installPack()
        im.setIconPack(app, IconPackOption("test.pack", "Pack"))
        val item = appItem()
        settle()
        fun open(): CustomIconSearch {
            assertTrue(im.openIconSearch(app, item))
            return (app.screenHost.currentScreen as SearchScreen).getLauncher() as CustomIconSearch
        }
        fun results() = app.screenHost.currentScreen.itemList.filterIsInstance<CustomIconHsi>()
        open().search("menu c")
        settle()
        val found = results().map { it.getIconResource().getEntryName() }
        assertTrue(found.isNotEmpty() && found.all { it.startsWith("ic_menu_c") })
        val search = open()
        search.search("ic")
        settle()
        assertEquals(IconSearchTask.PAGE_SIZE, results().size)
        search.search("ic")
        settle()
        val names = results().map { it.getIconResource().getEntryName() }
        assertTrue(names.size in IconSearchTask.PAGE_SIZE + 1..icNames.size)
        assertEquals(names.size, names.distinct().size)
        val picked = results().first { it.getIconResource().getEntryName() == "ic_menu_call" }.getIconResource()
        search.persistIcon(picked)
        assertFalse(item.isIconReady())
        assertNotNull(im.iconCache.getCustomIcon(item.getIconCache().icon))
    }

    @Test
    fun bitmapGoesToPngAndBack() {
        val bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)
        val back = IconManager.decodeBitmapIcon(IconManager.bitmapToPng(bitmap))!!.bitmap
        assertEquals(6 to 4, back.width to back.height)
        assertNull(IconManager.decodeBitmapIcon(null))
    }
}
