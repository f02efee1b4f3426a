/*
 * Connects app widgets to the home list. It binds new widget ids through the system widget
 * manager, saves each widget as a database row, and builds WidgetItem objects from stored rows. It
 * listens to launcher storage from construction. When a WidgetItem is removed, it deletes the row,
 * releases the widget id and drops the item from the home items. showChange makes each edit to the
 * home items and then refreshes the current screen.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import app.launcher.Storage
import app.launcher.WidgetInfo
import dralalio.launcher.core.Launcher

class LauncherWidgetView(context: Context) : AppWidgetHostView(context)

/** The home list's widget host: makes the widget views and keeps the stored widget rows. */
class LauncherWidgetHost(private val launcher: Launcher) : AppWidgetHost(launcher.context, HOST_ID), Storage.Listener {
    private val manager = AppWidgetManager.getInstance(launcher.context)

    init {
        // onStateChanged ignores any removed item that is not a WidgetItem.
        launcher.storage.addListener(this)
    }

    /**
     * createView calls this factory, which is why the cast to LauncherWidgetView there holds.
     */
    override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
        LauncherWidgetView(context)

    /** The host view of [item]'s widget, sized by the provider; null when the widget id is no longer bound. */
    fun createView(item: WidgetItem, holder: WidgetAttachment): LauncherWidgetView? {
        val info = manager.getAppWidgetInfo(item.widgetId) ?: return null
        item.applyProviderInfo(info)
        return createView(holder.view.context, item.widgetId, info) as LauncherWidgetView
    }

    fun loadWidgets(): List<WidgetItem> = launcher.database.widgetDao.queryAll(launcher.users).map { WidgetItem(launcher, it) }

    /** Binds a new widget of [provider] and stores its row; null when binding is not allowed. */
    fun addWidget(provider: AppWidgetProviderInfo, heightDp: Int): WidgetItem? {
        val widgetId = allocateAppWidgetId()
        // If the system refuses to bind an id, the id is deleted at once so it does not stay
        // allocated to this host.
        if (!manager.bindAppWidgetIdIfAllowed(widgetId, provider.provider, null)) {
            deleteAppWidgetId(widgetId)
            return null
        }
        val component = provider.provider
        var info = WidgetInfo(0, widgetId, component.packageName, provider.profile, component.className,
            provider.loadLabel(launcher.context.packageManager), "", 100, heightDp, 0, 0)
        // The row is built with id 0. insert returns the id the database assigned, and copy puts
        // it in place before the WidgetItem is created.
        info = info.copy(id = launcher.database.widgetDao.insert(info, launcher.users.serialNumber(provider.profile)))
        return WidgetItem(launcher, info).also { showChange { items -> items.add(it) } }
    }

    override fun onStateChanged(state: Storage) {
        val item = state.removedItem as? WidgetItem ?: return
        // The row is deleted before the widget id is released and before the list changes.
        launcher.database.widgetDao.delete(item.getItemKey().id)
        deleteAppWidgetId(item.widgetId)
        showChange { it.remove(item) }
    }

    private fun showChange(change: (MutableList<app.launcher.LauncherItem>) -> Unit) {
        change(launcher.homeViewModel.items)
        launcher.screenHost.currentScreen.onRefresh()
    }

    companion object {
        const val HOST_ID = 1024
    }
}
