/*
 * Shows the launcher's own settings as one RecyclerView list. Switch rows toggle boolean
 * preferences under the "dralalio.launcher.key." prefix, reading the stored value each time they
 * bind or are tapped. Picker rows hand off to the matching component manager: icon shape, font,
 * weather, hidden apps, notification history. Other pickers open dialogs built here for icon packs
 * and the FAB icon, or return to home to choose FAB actions. The layout and rootView must be set
 * in onCreate before anything reads contentView.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.BasePreference
import app.launcher.FabIconTypeSetter
import app.launcher.HiddenAppsItem
import app.launcher.PreferenceLayouts
import app.launcher.PreferenceListAdapter
import de.Dorviro.modernpreferences.preferences.CheckBoxTextPreference
import dralalio.launcher.R
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogBuilder
import dralalio.launcher.dialog.DialogType
import dralalio.launcher.icon.IconPackOption
import dralalio.launcher.ui.BaseActivity

/** The app's own settings: a switch for each boolean key the app reads, a row for each picker. */
class SettingsActivity : BaseActivity() {
    /**
     * Set in onCreate after setContentView; reading contentView earlier throws.
     */
    override lateinit var rootView: ViewGroup
    override val contentView: ViewGroup get() = rootView
    override val dialogType get() = DialogType.SETTINGS
    // Laid out as home is, so the window insets that settle the dialogs' sheets reach its views.
    override val systemUiFlags get() = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the first layout pass already uses these flags.
        applySystemUiFlags(false)
        setContentView(R.layout.activity_settings)
        rootView = findViewById(R.id.settings_root)
        // Captured once so the picker lambdas below share one component reference.
        val app = appComponent
        findViewById<RecyclerView>(R.id.settings_list).apply {
            layoutManager = LinearLayoutManager(context)
            // The list order is the display order; the "about" row is a plain entry with a title
            // and summary and no click action here.
            adapter = PreferenceListAdapter(listOf(
                switch("HIDE_STATUS_BAR", R.string.pref_hide_status_bar),
                switch("HOME_SEARCH", R.string.pref_home_search),
                switch("SMART_SORT", R.string.pref_smart_sort, true),
                switch("SHOW_MOST_USED_APPS", R.string.pref_show_most_used_apps, true),
                switch("NOTIFICATION_DOTS", R.string.pref_notification_dots),
                switch("USE_ROUND_ICONS", R.string.pref_round_icons),
                switch("CALENDAR_EVENTS_ENABLED", R.string.pref_calendar_events),
                switch("WEATHER_ENABLED", R.string.pref_weather),
                picker(R.string.icon_shape) { app.iconManager.showShapeDialog(app) },
                picker(R.string.pref_icon_pack) { showIconPacks() },
                picker(R.string.pref_notification_history) { app.notifications().showHistory() },
                picker(R.string.pref_font) { app.fontManager.showFontPicker(this@SettingsActivity) },
                picker(R.string.pref_metric_units) { app.weatherManager.showUnitsPreference() },
                picker(R.string.pref_weather_location) { app.weatherManager.showLocationOptions() },
                picker(R.string.pref_hidden_apps) { HiddenAppsItem.showHideAppsDialog(app) },
                CheckBoxTextPreference("about").apply {
                    title = getText(R.string.pref_about)
                    setSummary(getText(R.string.pref_about_summary))
                },
                picker(R.string.pref_fab_icon) { showFabIcon() },
                picker(R.string.pref_fab_tap_action) { showFabAction("FAB_TAP_ACTION") },
                picker(R.string.pref_fab_swipe_action) { showFabAction("FAB_SWIPE_ACTION") },
            ))
        }
    }

    /** No pack, the dots pack, or an installed icon pack (an app with an appfilter), by its label. */
    private fun showIconPacks() {
        val app = appComponent
        // Every installed app is probed with createIconPack, and only those that return a pack are
        // listed, mapped from package name to label.
        val packs = packageManager.getInstalledApplications(0).filter { app.iconManager.createIconPack(it.packageName) != null }
            .associate { it.packageName to it.loadLabel(packageManager).toString() }
        app.dialogManager.show(DialogBuilder<String>(app) {
            setTitle(R.string.pref_icon_pack)
            // The empty value means no pack and is turned into null when selected.
            addOption("", R.string.icon_pack_none)
            addOption("~dots~", R.string.icon_pack_dots)
            packs.forEach { (pack, label) -> addOption(pack, label) }
            // Preselects the current pack's package, or the "none" option when no pack is loaded.
            value = app.iconManager.loadIconPack()?.packageName ?: ""
            addSelectionListener { selected ->
                val pack = selected.first()
                // packs has no label for the dots option, since it isn't an installed app in the
                // map, so its option gets a null label.
                app.iconManager.setIconPack(app, if (pack.isEmpty()) null else IconPackOption(pack, packs[pack]))
            }
        })
    }

    /** The FAB's apps icon is licensed: unpaid, the dialog offers the license in place of the enable button. */
    private fun showFabIcon() {
        val app = appComponent
        app.dialogManager.show(ActionDialog(this, true) {
            setSummaryRes(R.string.pref_fab_icon)
            // Shows as on only when the stored FAB_ICON_TYPE is 2; FabIconTypeSetter and the
            // billing manager decide what the toggle does.
            setEnableToggle(app.billingManager, app.preferences.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 0) == 2, FabIconTypeSetter)
        })
    }

    /** The home list shows the FAB actions to choose from. */
    private fun showFabAction(key: String) {
        // Settings closes right after, so the home screen showing the choices is what remains.
        appComponent.screenHost.showFabForKey("dralalio.launcher.key.$key")
        finish()
    }

    /**
     * The same default serves both the displayed state and the toggle, so an unset key flips from
     * that default.
     */
    private fun switch(key: String, titleRes: Int, default: Boolean = false) =
        SwitchPreference("dralalio.launcher.key.$key", default).apply { title = getText(titleRes) }

    /**
     * The empty key means no preference is stored; the row only runs open on click.
     */
    private fun picker(titleRes: Int, open: () -> Unit) = object : BasePreference("") {
        override fun onClick(holder: PreferenceListAdapter.PreferenceHolder) = open()
    }.apply { title = getText(titleRes) }

    private inner class SwitchPreference(key: String, private val default: Boolean) : BasePreference(key) {
        override val layoutResId get() = PreferenceLayouts.SWITCH

        /**
         * Re-reads the stored value on every bind, so the switch follows changes made elsewhere.
         */
        override fun bindViewHolder(holder: PreferenceListAdapter.PreferenceHolder) {
            super.bindViewHolder(holder)
            (holder.widget as Switch).isChecked = appComponent.preferences.getBoolean(key, default)
        }

        override fun onClick(holder: PreferenceListAdapter.PreferenceHolder) {
            // Flips the stored value rather than the switch's state; apply writes asynchronously,
            // and the switch is updated right away.
            val checked = !appComponent.preferences.getBoolean(key, default)
            appComponent.preferences.edit().putBoolean(key, checked).apply()
            (holder.widget as Switch).isChecked = checked
        }
    }
}
