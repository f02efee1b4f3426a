/*
 * Tests the custom font manager: the font picker's entries, what choosing one writes, importing a
 * document as a font with its license, size and count limits, deleting by long press, migrating an
 * old single-font file, and the text that describes the current font. Imported fonts live as files
 * in filesDir/fonts, which font() creates with a chosen size and modification time. Imports go
 * through a content provider registered under the test.fonts authority that reports each
 * document's name and size, while the shadow content resolver supplies the bytes. A purchase is
 * delivered through the billing manager with pay() whenever a test needs the licensed behaviour.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.OpenableColumns
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/** A document provider: content://test.fonts/<name>?size=<bytes> has that name and size. */
class FontDocsProvider : ContentProvider() {
    /**
     * Returning true marks the provider as ready.
     */
    override fun onCreate() = true
    /**
     * Answers any query with one row: the display name is the URI's last path segment and the size
     * comes from size().
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, size(uri))) }
    /**
     * Uses the size query parameter, or 100 bytes when it is absent.
     */
    private fun size(uri: Uri) = uri.getQueryParameter("size")?.toLong() ?: 100L
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CustomFontManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    /**
     * Lazy, so the component is created only when a test first needs it.
     */
    private val app by lazy { LauncherApplication.getOrCreateComponent(ctx) }
    private val fm by lazy { app.fontManager }
    private val dir = File(ctx.filesDir, "fonts")
    /**
     * Prefix shared by every preference key these tests read or write.
     */
    private val key = "dralalio.launcher.key."

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Feeds a purchase the way the Play client reports one. */
    private fun pay() = app.billingManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
        mutableListOf(Purchase("{\"productId\":\"license_lifetime\",\"purchaseToken\":\"t\",\"purchaseState\":1,\"acknowledged\":true}", "")))

    /**
     * Creates or overwrites a font file with size bytes and sets its modification time, which the
     * eviction test uses to decide which file is oldest.
     */
    private fun font(name: String, modified: Long, size: Long = 10) = File(dir.apply { mkdirs() }, name).also {
        RandomAccessFile(it, "rw").use { f -> f.setLength(size) }
        it.setLastModified(modified)
    }

    /**
     * Builds a settings activity only to host the picker, then idles so the picker's views exist.
     */
    private fun openPicker(): Activity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fm.showFontPicker(activity)
        idle()
        return activity
    }

    /**
     * Each option is a CompoundButton inside the picker's RadioGroup, in display order.
     */
    private fun options(a: Activity) = a.findViewById<RadioGroup>(R.id.font_picker_options).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as CompoundButton }
    }

    /**
     * Keeps only the first line of each option, so a label with extra lines compares by its title.
     */
    private fun titles(a: Activity) = options(a).map { it.text.lines().first() }

    /** Presses "add custom font", checks the 5404 document request and answers it with a document of [size] bytes. */
    private fun addFont(name: String, size: Int = 100) {
        val uri = Uri.parse("content://test.fonts/$name?size=$size")
        // The resolver returns size zero bytes for this URI, matching the size the provider
        // reports.
        shadowOf(ctx.contentResolver).registerInputStream(uri, ByteArray(size).inputStream())
        val a = openPicker()
        // The first button in the picker's button row starts the add-font flow.
        a.findViewById<LinearLayout>(R.id.font_picker_buttons).getChildAt(0).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(5404, request.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "*/*", request.intent.action to request.intent.type)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // If a confirmation dialog appeared for the import, its primary button accepts it.
        app.ioDispatcher.activity?.findViewById<View>(R.id.button_primary)?.performClick()
    }

    @Test
    fun pickerListsFontsAndChoiceWritesTypeAndRebuildsFontSet() {
        font("my_font.ttf", 1000)
        val a = openPicker()
        // A file my_font.ttf is shown as "My Font": extension dropped, underscores turned into
        // spaces and words capitalised.
        assertEquals(listOf("System", "Default", "Classic", "My Font"), titles(a))
        // Index 1, Default, is checked when no font type has been stored.
        assertTrue(options(a)[1].isChecked)
        options(a)[0].performClick()
        idle()
        assertEquals(0, prefs.getInt("${key}FONT_TYPE", -1))
        // Type 0 makes the font set return the platform default typeface for regular text.
        assertSame(Typeface.DEFAULT, app.fonts().select(isBold = false, isItalic = false))
        // unpaid, an imported file is listed but picking it changes nothing
        options(openPicker())[3].performClick()
        idle()
        assertEquals(0, prefs.getInt("${key}FONT_TYPE", -1))
    }

    /**
     * Needs a purchase, since unpaid picks of imported files are ignored by the picker.
     */
    @Test
    fun choosingAnImportedFontShowsTheNewFontDialogThatPlaysItsAnimation() {
        pay()
        font("my_font.ttf", 1000)
        options(openPicker())[3].performClick()
        idle()
        val a = app.ioDispatcher.activity!!
        val root = a.window.decorView.parent
        // Reports the app as visible to the window's view root through a method reached by
        // reflection, so the dialog's animation view can load and play.
        root.javaClass.getDeclaredMethod("dispatchAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        assertEquals(ctx.getString(R.string.font_new_active), a.findViewById<TextView>(R.id.dialog_title).text.toString())
        val view = a.findViewById<LottieAnimationView>(R.id.animation_view)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // The animation loads off the main thread, so right after the dialog opens there is no
        // composition yet.
        assertNull(view.composition)
        // Polls about 100 times, sleeping 20 ms and idling 100 ms each time, until the composition
        // has loaded.
        repeat(100) { if (view.composition == null) { Thread.sleep(20); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) } }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Progress 1 means the animation ran to its end within two seconds of looper time.
        assertEquals(1f, view.progress)
    }

    @Test
    fun choosingActiveCustomEntryTogglesHybridMode() {
        pay()
        // Three imported files with different modification times; act.ttf is made the active
        // custom font below.
        font("old_one.ttf", 1000); font("new_one.ttf", 3000); font("act.ttf", 2000)
        prefs.edit().putInt("${key}FONT_TYPE", 1).putString("${key}CUSTOM_FONT_FILE_NAME", "act.ttf").commit()
        fm.reloadFontSet()
        val set = fm.fontSet
        val a = openPicker()
        // The expected list puts the active file, Act, before New One and Old One.
        assertEquals(listOf("System", "Default", "Classic", "Act", "New One", "Old One"), titles(a))
        // Choosing the entry that is already active flips hybrid mode; it reads true when unset,
        // so false shows it was switched off.
        options(a)[3].performClick()
        idle()
        assertFalse(prefs.getBoolean("${key}CUSTOM_FONT_USE_HYBRID_MODE", true))
        assertEquals(1, prefs.getInt("${key}FONT_TYPE", -1))
        // The font set is rebuilt even though the type stays 1.
        assertNotSame(set, fm.fontSet)
    }

    @Test
    fun addFontIsRefusedUnpaidOrOverSize() {
        Robolectric.setupContentProvider(FontDocsProvider::class.java, "test.fonts")
        addFont("Fine.ttf")
        // Without a license the import is refused with the invalid-font toast and nothing is
        // copied.
        assertEquals(ctx.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(File(dir, "Fine.ttf").exists())
        pay()
        addFont("Huge.ttf", 8_000_001)
        // The second toast is the refusal of a document of 8,000,001 bytes, even with a license.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(File(dir, "Huge.ttf").exists())
    }

    @Test
    fun paidImportStoresFileAndEvictsPastTenFilesOrFourMegabytes() {
        Robolectric.setupContentProvider(FontDocsProvider::class.java, "test.fonts")
        pay()
        (0 until 10).forEach { font("f$it.ttf", 1000L * (it + 1)) }
        addFont("New_Font.ttf")
        // The eleventh file pushes the count over ten, so the oldest, f0.ttf, is removed and ten
        // remain.
        assertEquals(10, dir.list()!!.size)
        assertFalse(File(dir, "f0.ttf").exists())
        assertEquals(1, prefs.getInt("${key}FONT_TYPE", -1))
        // A successful import makes the new file the active custom font, type 1, described as "New
        // Font".
        assertEquals("New Font", fm.getFontDescription())
        dir.listFiles()!!.forEach { it.delete() }
        // 2,500,000 plus 1,400,000 plus the 200,000-byte import makes 4,100,000 bytes, over the
        // cap, so the oldest file, a.ttf, is evicted and 1,600,000 bytes remain.
        font("a.ttf", 1000, 2_500_000); font("b.ttf", 2000, 1_400_000)
        addFont("Next.ttf", 200_000)
        assertEquals(setOf("b.ttf", "Next.ttf"), dir.list()!!.toSet())
    }

    @Test
    fun longPressDeletesImportedFile() {
        font("doomed.ttf", 1000); font("kept.ttf", 2000)
        val a = openPicker()
        // Long-pressing an imported entry deletes its file and removes it from the open picker at
        // once.
        options(a).first { it.text == "Doomed" }.performLongClick()
        assertFalse(File(dir, "doomed.ttf").exists())
        assertEquals(listOf("System", "Default", "Classic", "Kept"), titles(a))
    }

    @Test
    fun legacyFontMigratesOnce() {
        // The old layout kept one font as launcher_font.ttf with its name in CUSTOM_FONT_NAME.
        prefs.edit().putString("${key}CUSTOM_FONT_NAME", "Old").commit()
        File(ctx.filesDir, "launcher_font.ttf").writeBytes(ByteArray(10))
        pay()
        // With a license, asking for the description moves the old file to fonts/Old.ttf, deletes
        // the old file and drops the old key.
        assertEquals("Old", fm.getFontDescription())
        assertTrue(File(dir, "Old.ttf").exists())
        assertFalse(File(ctx.filesDir, "launcher_font.ttf").exists())
        assertFalse(prefs.contains("${key}CUSTOM_FONT_NAME"))
    }

    @Test
    fun fontDescriptionFollowsTypeAndPurchase() {
        // Stores the type and file name together, then reads back the description; a null file
        // removes the file name key.
        fun describe(type: Int, file: String? = null): String {
            prefs.edit().putInt("${key}FONT_TYPE", type).putString("${key}CUSTOM_FONT_FILE_NAME", file).commit()
            return fm.getFontDescription()
        }
        // Unpaid, a custom type 1 is described as Default.
        assertEquals("Default", describe(1, "my_font.ttf"))
        pay()
        // Types 0, 2 and 3 map to System, Default and Classic.
        assertEquals(listOf("System", "Default", "Classic"), listOf(0, 2, 3).map { describe(it) })
        // Hyphens and dots in the file name become spaces too: my_font-bold.v2.ttf gives "My Font
        // Bold V2".
        assertEquals("My Font Bold V2", describe(1, "my_font-bold.v2.ttf"))
        // Type 1 with no file name falls back to the generic "Custom font" text.
        assertEquals("Custom font", describe(1))
        // A type outside the known values throws SwitchCaseException.
        assertThrows(SwitchCaseException::class.java) { describe(7) }
    }
}
