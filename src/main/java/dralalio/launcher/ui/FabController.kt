package dralalio.launcher.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import common.LayoutState
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/** The large FAB at the bottom of the screen: hidden while the list scrolls down, shown on the way up and at the top. */
class FabController(private val activity: HomeActivity, component: AppComponent, private val recyclerView: RecyclerView) {
    private val fab: FloatingActionButton = activity.findViewById(R.id.large_fab)
    private val visibilityListener = object : FloatingActionButton.OnVisibilityChangedListener() {
        override fun onShown(fab: FloatingActionButton) = activity.updateClipBounds()
        override fun onHidden(fab: FloatingActionButton) = activity.updateClipBounds()
    }

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) fab.hide(visibilityListener) else if (dy < 0) fab.show(visibilityListener)
            }
        })
    }

    /** A new window layout moves the FAB with it. */
    fun update(state: LayoutState) = updateFabPosition()

    fun updateFabPosition() {
        if (!recyclerView.canScrollVertically(-1)) fab.show(visibilityListener)
        activity.updateClipBounds()
    }

    fun isFabVisible() = fab.visibility == View.VISIBLE

    fun getView(): View = fab
}
