/*
 * Tests IconManager through the launcher component shared by each test instance. Helpers build
 * another package's launcher activity by reflection, place it in the workspace as an AppItem, and
 * fake an installed icon pack whose Resources serve an in-memory appfilter. Other tests drive the
 * shape and icon pack dialogs from SettingsActivity and the custom icon search from HomeActivity.
 * settle pumps the main looper with real sleeps so work finished on other threads can post back
 * before assertions. The rest covers the size-to-density mapping, the bounds of the shape paths
 * and a PNG round trip.
 */
package dralalio.launcher.icon

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.util.Xml
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppItem
import app.launcher.ScreenState
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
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
    /**
     * Created per test instance from the Robolectric application, so each test gets the component
     * for its own application.
     */
    private val app = LauncherApplication.getOrCreateComponent(RuntimeEnvironment.getApplication())
    private val im = app.iconManager
    private val key = "dralalio.launcher.key."
    /**
     * Each static id field is read by reflection. Only drawables that actually load here are kept,
     * so every name the fake pack lists resolves.
     */
    private val icNames = android.R.drawable::class.java.fields.filter { it.name.startsWith("ic_") }
        .filter { runCatching { app.context.getDrawable(it.getInt(null)) }.isSuccess }.map { it.name }

    /**
     * OR-ing a size with EXACTLY forms a MeasureSpec because the mode sits in the high bits and
     * 1080 or 1920 fit in the size bits.
     */
    private val EXACT = View.MeasureSpec.EXACTLY

    /**
     * 25 rounds of 20 ms real sleep plus a main looper idle, about half a second of wall time,
     * give background threads time to finish and their posted callbacks time to run.
     */
    private fun settle() = repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

    /** The launcher activity of another package. */
    private fun mailActivity(): LauncherActivityInfo {
        // nonLocalizedLabel gives the activity a label without any resources.
        val ai = ActivityInfo().apply {
            packageName = "com.example.app"; name = "com.example.app.Main"; nonLocalizedLabel = "Mail"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.app" }
        }
        // The hidden internal class is constructed by reflection from the ActivityInfo, no
        // incremental state (null) and the current user.
        val cls = Class.forName("android.content.pm.LauncherActivityInfoInternal")
        val internal = cls.getConstructor(ActivityInfo::class.java, Class.forName("android.content.pm.IncrementalStatesInfo"),
            UserHandle::class.java).newInstance(ai, null, Process.myUserHandle())
        // LauncherActivityInfo's constructor is not public, so it is made accessible before
        // wrapping the internal object.
        return LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, cls)
            .apply { isAccessible = true }.newInstance(app.context, internal)
    }

    /** That app in the model, its icon loaded. */
    private fun appItem() = AppItem(app, mailActivity(), 0).also { app.workspace.items = listOf(it); runBlocking { it.loadIconAsync() } }

    /** Lets the activity run, then lays it out on a 1080 by 1920 screen. */
    private fun Activity.layOut() = window.decorView.run { settle(); measure(1080 or EXACT, 1920 or EXACT); layout(0, 0, 1080, 1920) }

    /** Clicks (or long-clicks) what shows exactly [text]. */
    private fun Activity.tap(text: String, long: Boolean = false) {
        // Lays out first so the view search sees the current views with real positions.
        layOut()
        // findViewsWithText can match more than the exact text, so the exact text is filtered for.
        var view = ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .first { (it as TextView).text.toString() == text }
        // Climbs from the text to the nearest ancestor with a click listener, because rows usually
        // handle the click rather than their label. If none has one, the cast fails once the
        // parent is no longer a View.
        while (!view.hasOnClickListeners()) view = view.parent as View
        // perform*Click returns true only if a listener handled it.
        assertTrue(if (long) view.performLongClick() else view.performClick())
    }

    /** Installs "test.pack": its appfilter maps com.example.app to ic_menu_add and lists every framework ic_ drawable. */
    private fun installPack() {
        // Installs the pack with a label so it appears by name in the pack chooser.
        shadowOf(app.context.packageManager).installPackage(PackageInfo().apply {
            packageName = "test.pack"; applicationInfo = ApplicationInfo().apply { packageName = "test.pack"; nonLocalizedLabel = "Test Pack" }
        })
        // Entries use the ComponentInfo{package/class} form. The mail activity maps to
        // ic_menu_add, and every loadable framework ic_ drawable is listed under a placeholder
        // package so the pack has many icons to search.
        val filter = "<resources><item component=\"ComponentInfo{com.example.app/com.example.app.Main}\" drawable=\"ic_menu_add\"/>" +
            icNames.joinToString("") { "<item component=\"ComponentInfo{p/$it}\" drawable=\"$it\"/>" } + "</resources>"
        val base = app.context.resources
        // Robolectric hands this Resources to anyone loading the resources of test.pack.
        ShadowPackageManager.resources["test.pack"] = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            // Among xml names only appfilter resolves (to 1), and other xml names return 0,
            // meaning not found. Drawable and other lookups are redirected to the android package,
            // so pack drawable names resolve to framework ids.
            override fun getIdentifier(name: String, type: String, pkg: String?) =
                if (type == "xml") (if (name == "appfilter") 1 else 0) else super.getIdentifier(name, type, "android")

            override fun getXml(id: Int): XmlResourceParser {
                // Each getXml call gets a fresh parser over the filter string, whatever the id, so
                // the appfilter can be read more than once.
                val p = Xml.newPullParser().apply { setInput(StringReader(filter)) }
                // The proxy forwards every XmlResourceParser call to the pull parser, but answers
                // close itself because the plain pull parser has no such method.
                return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, m, a ->
                    if (m.name == "close") null else m.invoke(p, *(a ?: emptyArray()))
                } as XmlResourceParser
            }
        }
    }

    @Test
    fun shapeDialogWritesChoiceAndReloadsIcons() {
        // The settings activity hosts the dialog that showShapeDialog opens.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val item = appItem()
        val old = item.getIcon()
        im.showShapeDialog(app)
        settle()
        val options = activity.findViewById<RadioGroup>(R.id.choice_options)
        val buttons = (0 until options.childCount).map { options.getChildAt(it) as CompoundButton }
        // Four shape options, with Squircle marked as the default.
        assertEquals(listOf("Circle", "Squircle\nDefault", "Rounded square", "System"), buttons.map { it.text.toString() })
        // The first three options show a drawable preview; System has none.
        assertEquals(listOf(true, true, true, false), buttons.map { it.compoundDrawablesRelative[0] != null })
        assertTrue(buttons[1].isChecked)
        val toggle = activity.findViewById<LinearLayout>(R.id.choice_toggles).getChildAt(0) as CompoundButton
        // The reshape toggle starts on.
        assertTrue(toggle.isChecked)
        buttons[0].performClick()
        toggle.performClick()
        // The last view added to the root is the open dialog layer; clicking it closes the dialog,
        // after which the choices are expected to be saved.
        activity.rootView.getChildAt(activity.rootView.childCount - 1).performClick()
        settle()
        // The first option, Circle, is stored as 2, not as its index 0.
        assertEquals(2, app.prefs.getInt("${key}ICON_SHAPE", 0))
        assertFalse(app.prefs.getBoolean("${key}RESHAPE_NON_ADAPTIVE_ICONS", true))
        // A circle of radius 50 centred on 50,50, drawn as two arcs, which fits the 0 to 100 box
        // checked in the next test.
        assertEquals("M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0", IconManager.shapePath.get())
        assertEquals(IconManager.shapePath.get(), app.prefs.getString("${key}ADAPTIVE_ICON_SHAPE_PATH", null))
        assertTrue(item.isIconReady())
        // A ready icon that is a different object shows the icons were reloaded after the shape
        // change.
        assertNotSame(old, item.getIcon())
    }

    @Test
    fun shapePathsParseToTheHundredBox() {
        // Shape values 2 to 4 are each stored, refreshed and parsed, and their rounded bounds must
        // be exactly 0,0 to 100,100.
        for (shape in 2..4) {
            app.prefs.edit().putInt("${key}ICON_SHAPE", shape).commit()
            im.refreshIconShape(app)
            val b = RectF().also { IconManager.getCachedShapePath().computeBounds(it, true) }
            assertEquals("shape $shape", listOf(0, 0, 100, 100), listOf(b.left, b.top, b.right, b.bottom).map { Math.round(it) })
        }
        // Lets any icon reload started by the refreshes finish before the test ends.
        settle()
    }

    /**
     * Size type 6 must give the app_icon_size_h dimension, and its density is the nearest dpi for
     * that size. For example, 64 px: a 48dp icon is 48 px at 160 dpi, too small, but 72 px at 240
     * dpi, so 240.
     */
    @Test
    fun iconSizeTypeGivesPixelSizeAndNearestDensity() {
        val px = im.getIconPixelSize(6)
        assertEquals(app.context.resources.getDimensionPixelSize(R.dimen.app_icon_size_h), px)
        im.setIconSizeType(6)
        assertEquals(IconManager.getNearestDpi(px), im.iconDensity)
        // 7 is not a handled size type and reaches the switch's error.
        assertThrows(SwitchCaseException::class.java) { im.getIconPixelSize(7) }
        // The lowest density whose 48dp icon reaches the size; none reaching it keeps XXXHIGH.
        assertEquals(listOf(120, 240, 240, 480, 640, 640), listOf(36, 64, 72, 100, 192, 1000).map { IconManager.getNearestDpi(it) })
    }

    @Test
    fun choosingPacksReloadsIconsAndUnreadablePacksGiveNone() {
        // Installs the fake pack, plus a package with no appfilter resources.
        installPack()
        shadowOf(app.context.packageManager).installPackage(PackageInfo().apply { packageName = "no.appfilter" })
        // Neither a package without an appfilter nor a missing package yields an icon pack.
        assertNull(im.createIconPack("no.appfilter"))
        assertNull(im.createIconPack("no.such.pkg"))
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val item = appItem()
        val old = item.getIcon()
        // Opens the icon pack preference by its title, taps the option with the given label,
        // closes the dialog through its top layer and waits for the reload.
        fun choose(pack: String) {
            activity.tap(activity.getString(R.string.pref_icon_pack))
            activity.tap(pack)
            activity.rootView.getChildAt(activity.rootView.childCount - 1).performClick()
            settle()
        }
        choose("Dots")
        // Dots is available without any installed package.
        assertTrue(im.loadIconPack() is DotsIconPack)
        assertNotSame(old, item.getIcon())
        activity.tap(activity.getString(R.string.pref_icon_pack))
        val options = activity.findViewById<RadioGroup>(R.id.choice_options)
        // The chooser lists None and Dots first, then installed packs by their label.
        assertEquals(listOf("None", "Dots", "Test Pack"), (0 until options.childCount).map { (options.getChildAt(it) as TextView).text.toString() })
        // Closes the chooser without picking, so the next choose starts from a closed dialog.
        activity.rootView.getChildAt(activity.rootView.childCount - 1).performClick()
        settle()
        choose("Test Pack")
        assertEquals("Test Pack", app.prefs.getString("${key}ICON_PACK_LABEL", null))
        assertEquals("test.pack", im.loadIconPack()!!.packageName)
        // Only the activity mapped in the appfilter gets an icon; another activity of the same
        // package gets none.
        assertNotNull(im.loadIconPack()!!.getIcon(ComponentName("com.example.app", "com.example.app.Main"), im.iconDensity))
        assertNull(im.loadIconPack()!!.getIcon(ComponentName("com.example.app", "com.example.app.Other"), im.iconDensity))
    }

    @Test
    fun typedQueriesListTheirIconsAndATappedOneBecomesTheIcon() {
        installPack()
        // Selects the pack directly instead of through the dialog.
        im.setIconPack(app, IconPackOption("test.pack", "Test Pack"))
        // Accepted terms and all onboarding flags set (-1) let home open to its normal screen.
        app.prefs.edit().putBoolean("${key}TERMS_ACCEPTED", true).putLong("${key}ONBOARDING_FLAGS", -1L).commit()
        // Registers the mail activity with LauncherApps so the home model lists it.
        shadowOf(app.context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), mailActivity())
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap("com.example.app", long = true)
        // Opens the change-icon screen from the app's long-press menu.
        home.tap(home.getString(R.string.item_menu_change_icon))
        val item = app.model.visibleApps().single()
        // Types the query into the search field, the recycler's first child, and submits it as a
        // search. It then returns the entry names of the icon results on the current screen.
        fun search(query: String): List<String> {
            home.layOut()
            (home.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0) as EditText).apply { setText(query) }
                .onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            home.layOut()
            return app.screenHost.currentScreen.itemList.filterIsInstance<CustomIconItem>().map { it.getIconResource().getEntryName() }
        }
        // A first search shows exactly one page.
        assertEquals(IconSearchTask.PAGE_SIZE, search("ic").size)
        val names = search("ic")
        // Repeating the same query shows more than a page but never more icons than the pack
        // lists, with no name repeated.
        assertTrue(names.size in IconSearchTask.PAGE_SIZE + 1..icNames.size)
        assertEquals(names.size, names.distinct().size)
        assertEquals(emptyList<String>(), search("zzzz"))
        val found = search("menu c")
        // A two-word query returns only names starting with ic_menu_c.
        assertTrue(found.isNotEmpty() && found.all { it.startsWith("ic_menu_c") })
        // Shown results persist nothing; a tapped one becomes the icon and closes the search.
        assertNull(im.iconCache.getCustomIcon(item.getPackageUser().icon))
        val old = item.getIcon()
        home.tap("Ic Menu Call")
        // Tapping a result returns the screen host to its default state.
        assertEquals(ScreenState.DEFAULT, app.screenHost.getScreenState())
        // The choice is stored as package/entry in the custom_icons preferences, and it is the
        // only entry.
        assertEquals("test.pack/ic_menu_call", app.context.getSharedPreferences("custom_icons", Context.MODE_PRIVATE).all.values.single())
        home.layOut()
        settle()
        assertNotSame(old, item.getIcon())
    }

    @Test
    fun bitmapGoesToPngAndBack() {
        val bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)
        // A 6 by 4 bitmap encoded to PNG and decoded back keeps its size.
        val back = IconManager.decodeBitmapIcon(IconManager.bitmapToPng(bitmap))!!.bitmap
        assertEquals(6 to 4, back.width to back.height)
        // A null input decodes to null.
        assertNull(IconManager.decodeBitmapIcon(null))
    }
}
