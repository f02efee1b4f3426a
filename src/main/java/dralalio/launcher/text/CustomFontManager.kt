/*
 * Keeps the launcher's font choice and the imported font files behind it. A stored type number
 * picks the font set: a system set, two bundled sets, or one built from an imported file in the
 * private "fonts" directory. Importing runs through the document picker, `onActivityResult`, a
 * size check, copying, a test load and eviction of older files. The new file is then activated and
 * the set is rebuilt. The picker dialog and the import path both write the same preference keys,
 * and both end in `notifyFontChanged`, so text is redrawn with the new set.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.text.FontPickerDialog.Options.FontPickerBuilder
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.NameSanitizer
import dralalio.launcher.util.PreferenceHelper
import dralalio.launcher.util.SwitchCaseException
import common.AppLogger
import app.launcher.BillingManager
import app.launcher.IoDispatcher
import common.logErrorWithDefaults
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.launch

/**
 * Manages all custom font operations: loading, applying, importing, and removing fonts.
 *
 * Responsibilities:
 * - Load and apply system fonts, custom .ttf fonts, and hybrid fonts
 * - Import fonts from file picker with validation
 * - Manage imported font files (up to [MAX_FONT_FILES])
 * - Persist selected font and font type to SharedPreferences
 */
class CustomFontManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val platformInfo: BillingManager,
    private val refreshTarget: IoDispatcher,
) : IoDispatcher.TimeListener {

    /**
     * Assigned in `init` through `reloadFontSet`, so it is set once construction finishes. It is
     * replaced whole on each reload, never changed in place.
     */
    lateinit var fontSet: FontSet
        private set

    private class FontFileInfo(
        val name: String?,
        val size: Long,
    )

    /**
     * Holds the typefaces for one font choice. `semiBold` falls back to the bold face when no
     * separate one is given.
     */
    class FontSet(
        private val regular: Typeface,
        private val italic: Typeface,
        private val bold: Typeface,
        private val boldItalic: Typeface,
        val light: Typeface,
        val semiBold: Typeface = bold,
    ) {
        /**
         * Bold takes priority and italic only picks the variant. For example, bold and italic both
         * true gives `boldItalic`, and italic alone gives `italic`.
         */
        fun select(isBold: Boolean, isItalic: Boolean): Typeface {
            return when {
                isBold -> if (isItalic) boldItalic else bold
                else -> if (isItalic) italic else regular
            }
        }
    }

    /**
     * Migration must run before the first `reloadFontSet`, so that `createFontSet` already sees
     * the migrated file name and type.
     */
    init {
        migrateLegacyFont()
        reloadFontSet()
        refreshTarget.addListener(this)
    }

    /**
     * Gives the display name of the current choice. A custom font shows its file name without the
     * extension and passed through `NameSanitizer`, or the fallback string when no name is stored.
     * A stored type outside the four constants throws `SwitchCaseException`.
     */
    fun getFontDescription(): String {
        val fontType = getFontType()
        return when (fontType) {
            FONT_SYSTEM -> {
                context.getString(R.string.font_name_system)
            }

            FONT_CUSTOM -> {
                val customFontName = getCustomFontFileName()
                if (customFontName != null && customFontName.isNotEmpty()) {
                    sanitizeFontName(customFontName)
                } else {
                    context.getString(R.string.font_name_fallback)
                }
            }

            FONT_DEFAULT_V2 -> {
                context.getString(R.string.font_name_default_v2)
            }

            FONT_PRIMARY -> {
                context.getString(R.string.font_family_niagara_pro)
            }

            else -> throw SwitchCaseException(getFontType())
        }
    }

    /**
     * Returns true when no custom file is stored, when the file is missing, or when it is at most
     * `MAX_FONT_SIZE_BYTES` (1,000,000) bytes. Otherwise the result is whether the oversized
     * active file could be deleted.
     */
    private fun deleteOversizedFont(): Boolean {
        val existingFontFileName = getCustomFontFileName() ?: return true
        val existingFile = File(getFontsDirectory(), existingFontFileName)
        if (!existingFile.exists() || existingFile.length() <= MAX_FONT_SIZE_BYTES) return true
        return existingFile.delete()
    }

    /**
     * Order matters here: write the file, prove it loads, make room, then activate it. A file that
     * fails to load is deleted before any preference changes.
     */
    private fun copyFontStream(inputStream: InputStream, fileName: String): Boolean {
        require(platformInfo.getFontPolicy().canInstallFonts())
        getFontsDirectory().mkdir()
        // Only the last path segment is used, so the file always lands in the fonts directory.
        val saved = File(getFontsDirectory(), File(fileName).name)
        // The caller owns and closes inputStream.
        FileOutputStream(saved).use { output ->
            inputStream.copyTo(output)
        }
        // A file that fails to load is treated as not a font.
        val typeface = loadTypefaceFromFile(saved)
        if (typeface == null) {
            saved.delete()
            return false
        }
        // When eviction fails it has already deleted the new file, so nothing is activated.
        if (!evictOldFonts(saved)) return false
        activateFontFile(saved)
        return true
    }

    /**
     * Deletes the least recently modified files other than `exclude` until at most 9 others remain
     * and their sizes plus the new file's fit in 4,000,000 bytes. For example, a 1,500,000-byte
     * new file beside 3,000,000 bytes of others gives 4,500,000. The oldest file goes, and the
     * check repeats. If a deletion fails, the new file is removed as well and the result is false.
     */
    private fun evictOldFonts(exclude: File): Boolean {
        if (!deleteOversizedFont()) return false
        if (!exclude.exists()) return false
        val newFileSize = exclude.length()
        while (true) {
            val others = getFontsDirectory()
                .listFiles()
                ?.filter { it != exclude }
                ?: return true
            if (others.isEmpty()) return true
            val totalSize = others.sumOf { it.length() }
            if (others.size <= MAX_FONT_FILES - 1 && totalSize + newFileSize <= MAX_TOTAL_FONT_BYTES) {
                return true
            }
            // `others` is non-empty here, so `minByOrNull` cannot return null.
            val deleted = try {
                others.minByOrNull { it.lastModified() }!!.delete()
            } catch (e: SecurityException) {
                false
            }
            if (!deleted) {
                exclude.delete()
                return false
            }
        }
    }

    /**
     * Touching the modification time makes the activated file the newest one. That keeps it out of
     * the next eviction and puts it first in the picker's newest-first order.
     */
    private fun activateFontFile(file: File) {
        require(file.parentFile == getFontsDirectory())
        require(platformInfo.getFontPolicy().canInstallFonts())
        try {
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            AppLogger.logError(e)
        }
        setCustomFontFileName(file.name)
        setFontType(FONT_CUSTOM)
        notifyFontChanged()
        LauncherApplication.getOrCreateComponent(context).dialogManager.show(NewFontDialog(context))
    }

    /**
     * Files above 8,000,000 bytes, and files without a display name, are rejected before any bytes
     * are read. The opened stream is closed by `installFontStream`.
     */
    private fun importFontFromUri(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        if (fileInfo.size > MAX_IMPORT_SIZE_BYTES) return false
        val fileName = fileInfo.name ?: return false
        val inputStream = context.contentResolver.openInputStream(uri) ?: return false
        return installFontStream(inputStream, fileName)
    }

    /**
     * Reads italic from the first entry of `attrs`, defaulting to false. Bold comes from the
     * passed typeface, so a null typeface gives the regular face.
     */
    fun resolveTypeface(typeface: Typeface?, attrs: TypedArray? = null): Typeface {
        val isItalic = attrs?.getBoolean(0, false) ?: false
        val isBold = typeface?.isBold == true
        // The style attribute decides italic, the typeface's boldness bold.
        return fontSet.select(isBold = isBold, isItalic = isItalic)
    }

    /**
     * Reads the display name and size from the first row of the provider's cursor. An empty cursor
     * or a `SecurityException` gives null silently. Any other failure is logged and also gives
     * null.
     */
    private fun queryFileInfo(uri: Uri): FontFileInfo? {
        val cursor = try {
            context.contentResolver.query(uri, null, null, null, null)
        } catch (e: SecurityException) {
            return null
        } catch (e: Exception) {
            logErrorWithDefaults(e)
            return null
        }
        cursor ?: return null
        return try {
            cursor.use {
                if (!it.moveToFirst()) return null
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                val name = it.getString(nameIndex)
                val size = it.getLong(sizeIndex)
                FontFileInfo(name, size)
            }
        } catch (e: SecurityException) {
            null
        } catch (e: Exception) {
            logErrorWithDefaults(e)
            null
        }
    }

    private fun getFontsDirectory(): File = File(context.filesDir, FONTS_DIR_NAME)

    /**
     * A result identical to `Typeface.DEFAULT` counts as a failed load, as does a
     * `RuntimeException`.
     */
    private fun loadTypefaceFromFile(file: File): Typeface? {
        if (!file.exists()) return null
        return try {
            val tf = Typeface.createFromFile(file)
            if (tf === Typeface.DEFAULT) null else tf
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun isHybridModeEnabled(): Boolean =
        preferences.getBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, true)

    /**
     * Defaults to `FONT_DEFAULT_V2` when nothing is stored. A stored `FONT_CUSTOM` also reads as
     * `FONT_DEFAULT_V2` while the font policy disallows installing fonts. The stored value itself
     * is left unchanged.
     */
    private fun getFontType(): Int {
        val fontType = preferences.getInt(KEY_FONT_TYPE, FONT_DEFAULT_V2)
        return if (fontType != FONT_CUSTOM || platformInfo.getFontPolicy().canInstallFonts()) {
            fontType
        } else {
            FONT_DEFAULT_V2
        }
    }

    /**
     * The `commit` flag picks a blocking `commit` over `apply` in the androidx `edit` helper.
     */
    private fun setFontType(type: Int) {
        require(type != FONT_CUSTOM || platformInfo.getFontPolicy().canInstallFonts())
        val synchronous = shouldWriteSynchronously()
        preferences.edit(commit = synchronous) {
            putInt(KEY_FONT_TYPE, type)
        }
    }

    private fun getCustomFontFileName(): String? =
        preferences.getString(KEY_CUSTOM_FONT_FILE_NAME, null)

    private fun setCustomFontFileName(fileName: String) {
        preferences.edit(commit = shouldWriteSynchronously()) {
            putString(KEY_CUSTOM_FONT_FILE_NAME, fileName)
        }
    }

    /**
     * Decides both how preferences are written and which path `notifyFontChanged` takes.
     */
    private fun shouldWriteSynchronously(): Boolean =
        FeatureFlags.synchronousWrites && !FeatureFlags.asyncDisabled

    /**
     * Blank or null names give an empty string. For example, "Roboto-Bold.ttf" is trimmed to
     * "Roboto-Bold" before it is sanitized.
     */
    private fun sanitizeFontName(name: String?): String {
        if (name.isNullOrBlank()) return ""
        return NameSanitizer.sanitize(stripFileExtension(name), isFilename = true).toString()
    }

    private fun stripFileExtension(file: String) = file.substringBeforeLast(".")

    private fun loadDefaultTypeface(): Typeface = Typeface.DEFAULT

    private fun loadMediumTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.work_sans_medium)!!

    private fun loadItalicTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans)!!

    private fun loadJosefinSansBoldTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans_bold)!!

    private fun loadWorkSansTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.work_sans)!!

    private fun loadJosefinSansLightTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans_light)!!

    private fun loadJosefinSansRegularTypeface(): Typeface =
        ResourcesCompat.getFont(context, R.font.josefin_sans_regular)!!

    /**
     * Fills the picker with the system option and the two bundled options. The active custom file,
     * if any, appears as one option showing its hybrid state. Other imported files follow, each
     * previewed in its own face. Picking the active custom entry again toggles hybrid mode instead
     * of changing the type.
     */
    private fun buildFontOptions(
        builder: FontPickerBuilder,
        host: BaseActivity,
        customFontFiles: List<File>,
    ) {
        builder.setTitle(R.string.pref_font)
        builder.addOption(
            FontOption(FONT_SYSTEM),
            R.string.font_name_system,
            typeface = loadDefaultTypeface(),
        )
        builder.addOption(
            FontOption(FONT_DEFAULT_V2),
            R.string.font_name_default_v2,
            description = context.getString(
                R.string.concatenation_colon,
                context.getString(R.string.font_primary_font),
                context.getString(R.string.font_name_work_sans),
            ),
            typeface = loadMediumTypeface(),
        )
        builder.addOption(
            FontOption(FONT_PRIMARY),
            R.string.font_family_niagara_pro,
            description = context.getString(
                R.string.concatenation_colon,
                context.getString(R.string.font_primary_font),
                context.getString(R.string.font_name_josefin_sans),
            ),
            typeface = loadItalicTypeface(),
        )
        // Captured once, so the select listener compares against the type that was current when
        // the dialog was built.
        val selectedOption = FontOption(getFontType())
        val activeFontFileName = getCustomFontFileName()
        val activeFile = if (getFontType() == FONT_CUSTOM) {
            customFontFiles.firstOrNull { it.name == activeFontFileName }
        } else {
            null
        }
        // Files are sorted newest first only when a custom file is active. Otherwise they keep the
        // directory listing order.
        val listedFontFiles = if (activeFile != null) {
            customFontFiles
                .filter { it != activeFile }
                .sortedByDescending { it.lastModified() }
        } else {
            customFontFiles
        }
        if (activeFile != null) {
            val hybridDesc = context.getString(R.string.font_hybrid_mode)
            val hybridState = if (isHybridModeEnabled()) {
                context.getString(R.string.state_enabled)
            } else {
                context.getString(R.string.state_disabled)
            }
            val tapHint = context.getString(R.string.button_tap_to_change)
            val hybridDescription = context.getString(
                R.string.concatenation_hybrid_font,
                hybridDesc,
                hybridState,
                tapHint,
            )
            // The preview uses the current set's italic face, which is the imported font itself
            // when the custom type is active.
            builder.addOption(
                FontOption(FONT_CUSTOM),
                title = getFontDescription(),
                description = hybridDescription,
                typeface = fontSet.select(isBold = false, isItalic = true),
            )
        }
        if (listedFontFiles.isNotEmpty()) {
            for (file in listedFontFiles) {
                // Files that do not load as fonts are left out of the list.
                val typeface = loadTypefaceFromFile(file) ?: continue
                builder.addOption(
                    FontFileOption(file),
                    title = sanitizeFontName(file.name),
                    typeface = typeface,
                    onLongClick = {
                        if (file.delete()) {
                            // After a long-press deletion, the options are rebuilt from a fresh
                            // directory listing, so the list matches the files on disk.
                            builder.clearOptions()
                            buildFontOptions(builder, host, getFontsDirectory().listFiles()?.toList().orEmpty())
                        }
                    },
                )
            }
            builder.setRemoveHint(R.string.font_remove_hint)
        }
        builder.setCurrent(selectedOption)
        builder.setOnSelectListener(dismissOnSelect = true) { option ->
            when (option) {
                // While the policy forbids custom fonts, picking an imported file changes nothing.
                is FontFileOption -> if (platformInfo.getFontPolicy().canInstallFonts()) activateFontFile(option.file)
                is FontOption -> {
                    val newType = option.id
                    // When the custom type was current and custom is picked again, hybrid mode is
                    // toggled. Picking the current non-custom type does nothing.
                    if (selectedOption.id == FONT_CUSTOM && newType == FONT_CUSTOM) {
                        setHybridMode(!isHybridModeEnabled())
                    } else if (newType != selectedOption.id) {
                        setFontType(newType)
                        notifyFontChanged()
                    }
                }
            }
        }
        builder.addButton(R.string.font_add_custom_font) {
            showAddFontDialog(host)
        }
    }

    /**
     * Opens the system document picker for any MIME type. The result arrives in `onActivityResult`
     * under `REQUEST_CODE_FONT_PICKER`, where the file is checked.
     */
    private fun showAddFontDialog(host: BaseActivity) {
        run {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
            host.activity.startActivityForResult(intent, REQUEST_CODE_FONT_PICKER)
        }
    }

    private fun showFontPickerDialog(host: BaseActivity) {
        DialogManager.show(host.activity) {
            buildFontOptions(it, host, getFontsDirectory().listFiles()?.toList().orEmpty())
        }
    }

    /**
     * The dialog is shown inside a coroutine started on `host`.
     */
    fun showFontPicker(host: BaseActivity) {
        host.launch {
            showFontPickerDialog(host)
        }
    }

    /**
     * Hybrid mode only matters for a custom font, where it replaces the regular face with Work
     * Sans.
     */
    private fun setHybridMode(enabled: Boolean) {
        preferences.edit(commit = shouldWriteSynchronously()) {
            putBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, enabled)
        }
        notifyFontChanged()
    }

    /**
     * With synchronous writes, the change is only reported through `PreferenceHelper`. Otherwise
     * the font set is rebuilt here and the refresh target is redrawn directly.
     */
    private fun notifyFontChanged() {
        if (shouldWriteSynchronously()) {
            PreferenceHelper.notifyChanged(context)
        } else {
            reloadFontSet()
            refreshTarget.getTarget().refresh()
        }
    }

    fun reloadFontSet() {
        fontSet = createFontSet()
    }

    /**
     * `use` closes the stream even when copying throws. Any failure is logged and reported as
     * false.
     */
    private fun installFontStream(inputStream: InputStream, fileName: String): Boolean {
        return try {
            inputStream.use { copyFontStream(it, fileName) }
        } catch (e: Exception) {
            logErrorWithDefaults(e)
            false
        }
    }

    override fun onPermissionResult(
        activity: Activity,
        requestCode: Int,
        permission: String,
        granted: Boolean,
    ): Boolean = false

    /**
     * Returns false for other request codes, leaving them to other listeners. A cancelled pick is
     * consumed with no message. A missing URI or a failed import shows the invalid-font toast.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Boolean {
        if (requestCode != REQUEST_CODE_FONT_PICKER) return false
        if (resultCode != Activity.RESULT_OK) return true
        val fileUri = data?.data
        val success = fileUri != null && importFontFromUri(fileUri)
        if (success) {
            refreshTarget.getTarget().refresh()
        } else {
            Toast.makeText(
                activity,
                R.string.error_font_invalid,
                Toast.LENGTH_SHORT,
            ).show()
        }
        return true
    }

    /**
     * Moves a single legacy font file into the fonts directory under the stored legacy name plus
     * ".ttf", or "customFont.ttf" when that name is null. Kotlin's `copyTo` creates the fonts
     * directory when needed. The legacy key is removed even when copying fails, so the migration
     * is tried only once.
     */
    private fun migrateLegacyFont() {
        if (!preferences.contains(KEY_CUSTOM_FONT_NAME)) return
        val legacy = File(context.filesDir, "launcher_font.ttf")
        val migratedName =
            "${preferences.getString(KEY_CUSTOM_FONT_NAME, null) ?: "customFont"}.ttf"
        val dest = File(getFontsDirectory(), migratedName)
        try {
            if (legacy.exists()) {
                legacy.copyTo(dest)
                legacy.delete()
                preferences.edit {
                    putString(KEY_CUSTOM_FONT_FILE_NAME, migratedName)
                    setFontType(FONT_CUSTOM)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        preferences.edit {
            remove(KEY_CUSTOM_FONT_NAME)
        }
    }

    /**
     * Builds the set for the stored type. A custom file that loads yields a set where every face
     * is the imported font, bold-styled for `boldItalic`. Only in hybrid mode is the regular face
     * Work Sans instead. A custom file that is missing or fails to load falls through to the
     * default bundled set, because `FONT_CUSTOM` matches none of the later branches.
     */
    private fun createFontSet(): FontSet {
        val autoSelectedType = getFontType()
        if (autoSelectedType == FONT_CUSTOM && platformInfo.getFontPolicy().canInstallFonts()) {
            val fontFileName = getCustomFontFileName()
            if (fontFileName != null) {
                val autoFile = File(getFontsDirectory(), fontFileName)
                val autoFont = loadTypefaceFromFile(autoFile)
                val autoSelectedFont = Typeface.create(autoFont, Typeface.BOLD)
                if (autoFont != null) {
                    val hybridMode = isHybridModeEnabled()
                    val altFont = if (hybridMode) loadWorkSansTypeface() else autoFont
                    return FontSet(altFont, autoFont, autoFont, autoSelectedFont, autoFont)
                }
            }
        }
        // The system set uses the default face for regular, italic and bold. It takes the platform
        // "sans-serif-medium" and "sans-serif-light" families for bold-italic and light.
        if (autoSelectedType == FONT_SYSTEM) {
            val sys = loadDefaultTypeface()
            return FontSet(
                regular = sys,
                italic = sys,
                bold = sys,
                boldItalic = Typeface.create("sans-serif-medium", Typeface.NORMAL),
                light = Typeface.create("sans-serif-light", Typeface.NORMAL),
            )
        }
        return if (autoSelectedType == FONT_PRIMARY) {
            FontSet(
                regular = loadWorkSansTypeface(),
                italic = loadItalicTypeface(),
                bold = loadItalicTypeface(),
                boldItalic = loadJosefinSansBoldTypeface(),
                light = loadJosefinSansRegularTypeface(),
                semiBold = loadJosefinSansLightTypeface(),
            )
        } else {
            FontSet(
                regular = loadWorkSansTypeface(),
                italic = loadMediumTypeface(),
                bold = loadItalicTypeface(),
                boldItalic = loadJosefinSansBoldTypeface(),
                light = loadWorkSansTypeface(),
                semiBold = loadJosefinSansLightTypeface(),
            )
        }
    }

    companion object {
        /**
         * These keys name stored preferences, so renaming them orphans values that are already
         * saved.
         */
        private const val KEY_FONT_TYPE = "dralalio.launcher.key.FONT_TYPE"
        private const val KEY_CUSTOM_FONT_FILE_NAME = "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME"
        private const val KEY_CUSTOM_FONT_USE_HYBRID_MODE = "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE"
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"

        /**
         * These numbers are stored under `KEY_FONT_TYPE` and used as picker option ids, so
         * existing values must keep their meaning.
         */
        private const val FONT_SYSTEM = 0
        private const val FONT_CUSTOM = 1
        private const val FONT_DEFAULT_V2 = 2
        private const val FONT_PRIMARY = 3

        private const val FONTS_DIR_NAME = "fonts"
        /**
         * Size caps: an import over 8,000,000 bytes is refused before copying. An active file over
         * 1,000,000 bytes is deleted during eviction. Stored files together, the new one included,
         * must fit in 4,000,000 bytes, with at most `MAX_FONT_FILES` files counting the new one.
         */
        private const val MAX_FONT_SIZE_BYTES = 1_000_000L
        private const val MAX_IMPORT_SIZE_BYTES = 8_000_000L
        private const val MAX_TOTAL_FONT_BYTES = 4_000_000L
        private const val MAX_FONT_FILES = 10

        /**
         * Must match between `showAddFontDialog` and `onActivityResult`, and must differ from
         * other request codes the host activity handles.
         */
        private const val REQUEST_CODE_FONT_PICKER = 5404
    }
}
