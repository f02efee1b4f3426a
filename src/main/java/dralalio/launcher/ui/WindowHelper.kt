/*
 * Exposes the home grid as LiveData. The value is computed from the screen size each time a new
 * window token arrives.
 */
package dralalio.launcher.ui

import android.content.Context
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import common.LayoutState
import dralalio.launcher.R

/** The home window: its theme and the grid its size allows, worked out when a window attaches. */
class WindowHelper(private val context: Context) {
    private val size = MutableLiveData<LayoutState>()
    private var windowToken: IBinder? = null

    fun getSizeLiveData(): LiveData<LayoutState> = size

    fun getThemeRes() = R.style.AppTheme

    fun setWindowToken(token: IBinder) {
        // The same token does nothing, so the grid is computed once per attached window.
        if (token == windowToken) return
        windowToken = token
        val configuration = context.resources.configuration
        // Each cell is 80 dp wide and tall. For example, 360 dp wide gives 4 columns, and anything
        // under 80 dp still gives 1.
        size.value = LayoutState(maxOf(1, configuration.screenWidthDp / CELL_DP), maxOf(1, configuration.screenHeightDp / CELL_DP))
    }

    companion object {
        private const val CELL_DP = 80
    }
}
