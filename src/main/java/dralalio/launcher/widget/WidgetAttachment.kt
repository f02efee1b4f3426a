/*
 * Hosts a launcher widget view inside a full-width item holder. setItem records the item, but the
 * widget view is built only after the posted init task sets hasAttachedToWindow, and that task
 * attaches whichever item was set in the meantime. After that, refresh and setItem rebuild or
 * resize the view through attachWidget and updateWidgetSize.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.launcher.AppLogger
import app.launcher.ItemAdapter
import app.launcher.WidgetInfo
import dralalio.launcher.core.Launcher

class WidgetAttachment(launcher: Launcher, info: WidgetInfo?, view: View) : ItemAdapter.ItemHolder(launcher, info, view) {
    private var widgetView: LauncherWidgetView? = null
    /**
     * Last applied layoutMode; a change makes setItem force a resize.
     */
    private var state: Int? = null
    private var hasAttachedToWindow = false
    private var item: WidgetItem? = null

    init {
        // Runs on a later pass of the view's message queue, after the constructor returns, so an
        // item set right after construction is attached here.
        view.post {
            if (!hasAttachedToWindow) {
                hasAttachedToWindow = true
                item?.let { i ->
                    attachWidget(i)
                }
            }
        }
    }

    private fun attachWidget(item: WidgetItem) {
        widgetView?.let { v ->
            (view as FrameLayout).removeView(v)
        }
        widgetView = launcher.widgetHost.createView(item, this)?.also { v ->
            if (hasAttachedToWindow) {
                item.updateWidgetSize(view, v, force = true)
            }
            (v.parent as? ViewGroup)?.removeView(v)

            try {
                (view as ViewGroup).addView(v)
            } catch (e: Exception) {
                AppLogger.logException(e)
            }
        }
    }

    fun refresh() {
        if (hasAttachedToWindow) {
            item?.let { i ->
                attachWidget(i)
            }
        }
    }

    override fun isFullWidth(): Boolean = true

    /**
     * Binds the given item to this holder and updates the widget's layout.
     */
    fun setItem(item: WidgetItem) {
        // If widgetId has changed, replace this view's contents.
        if (this.item == null || this.item!!.widgetId != item.widgetId) {
            this.item = item
            if (hasAttachedToWindow) {
                attachWidget(item)
            }
        }

        if (hasAttachedToWindow) {
            widgetView?.let { wv ->
                item.updateWidgetSize(view, wv, item.layoutMode != state)
            }
        }
        // For example, with state null and layoutMode 1, the resize above is forced and state
        // becomes 1, so the next call with mode 1 passes false.
        if (state == null || (state != item.layoutMode))
            state = item.layoutMode
    }

    override fun toString(): String = "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=$item)"
}
