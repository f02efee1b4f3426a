/*
 * Binds the large FAB's icon to an int preference. The icon is set at once and again each time
 * that key changes. The listener is registered for the owner's lifetime and removed on ON_DESTROY.
 * updateFabSize picks the FAB size from the grid's column count.
 */
package dralalio.launcher.ui

import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.LayoutState
import dralalio.launcher.R

/** Keeps the large FAB's icon on the FAB_ICON_TYPE setting and its size on the grid. */
class FabBinder(private val preferences: SharedPreferences) {
    fun bind(owner: LifecycleOwner, fab: FloatingActionButton) {
        // Changes to other keys are ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_ICON_TYPE) setIcon(fab)
        }
        setIcon(fab)
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregisters on ON_DESTROY, so the preferences stop holding this FAB.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) preferences.unregisterOnSharedPreferenceChangeListener(listener)
        })
    }

    /** Gives a dense grid the small FAB; returns the grid's columns. */
    fun updateFabSize(fab: FloatingActionButton, state: LayoutState): Int {
        // Six or more columns give SIZE_MINI. Five columns still get SIZE_NORMAL.
        fab.size = if (state.columns > 5) FloatingActionButton.SIZE_MINI else FloatingActionButton.SIZE_NORMAL
        return state.columns
    }

    private fun setIcon(fab: FloatingActionButton) {
        // Only the value 2 selects the apps icon. A missing key reads as 0, which gives the search
        // icon.
        fab.setImageResource(if (preferences.getInt(KEY_ICON_TYPE, 0) == 2) R.drawable.ic_fab_apps_24dp else R.drawable.ic_fab_search_24dp)
    }

    companion object {
        private const val KEY_ICON_TYPE = "dralalio.launcher.key.FAB_ICON_TYPE"
    }
}
