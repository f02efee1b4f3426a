/*
 * Runs a paged custom icon search and is also the IconRepository for its result items, passing
 * every icon call to the search repository. search starts an IconSearchTask with the current list
 * and page token. onSearchResult stores the returned token and icons, then refreshes the items and
 * the loading row. onStart and onStop switch the search bar's loading state.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import app.launcher.Analytics
import app.launcher.IconLoader
import app.launcher.LoadingState
import app.launcher.SearchEntry
import app.launcher.SearchHeader
import app.launcher.SearchType
import app.launcher.ShortcutEntry
import dralalio.launcher.core.Launcher

class CustomIconSearch(
    launcher: Launcher,
    private val repository: IconSearchRepository
) : SearchEntry(launcher, SearchType.CUSTOM_ICON_SEARCH, emptyArray(), repository), IconRepository {

    private var nextPageToken: String? = null
    private var searchQuery: String? = null
    private var icons: List<CustomIconItem> = mutableListOf()
    private val iconLoader = IconLoader(launcher)
    private val loadingState: LoadingState = launcher.getSearchBarIcon().getLoadingState()

    override fun search(query: String) {
        // A new query starts with no page token; a search with no page token starts a new list.
        if (query != searchQuery) nextPageToken = null
        // Example: a first search for "cat" returns token t; searching "cat" again keeps the icons
        // and passes t, while searching "dog" clears both.
        if (nextPageToken == null) icons = emptyList()
        searchQuery = query
        IconSearchTask(launcherContext, this, repository.getSearchSource(), icons, nextPageToken, query, iconLoader)
    }

    override fun onItemsUpdated(
        apps: List<ShortcutEntry>,
        widgets: List<ShortcutEntry>,
        quickactions: List<ShortcutEntry>
    ) { }

    fun onSearchResult(result: IconSearchTask.Result) {
        // Results are ignored once screen no longer refers to this search.
        if (screen.getActiveEntry() != this) {
            return
        }
        nextPageToken = result.nextPageToken
        // The returned list replaces the stored one rather than being added to it.
        icons = result.icons
        // Items receive a mutable copy, so they never hold the stored list itself.
        notifyItemsChanged(icons.toMutableList())
        screen.updateItem(loadingRow, false)
    }

    override fun onStart() {
        super.onStart()
        loadingState.setLoading(true)
        Analytics.logEvent(launcherContext.context, "custom_icon_search")
    }

    override suspend fun loadIcon(resId: Int) = repository.loadIcon(resId)

    override fun getDrawable(resId: Int): Drawable? = repository.getDrawable(resId)
    override fun persistIcon(resource: IconResource) = repository.persistIcon(resource)

    override fun onStop() {
        super.onStop()
        loadingState.setLoading(false)
        // With both cleared, the next search starts from an empty list even for the same query.
        searchQuery = null
        nextPageToken = null
    }

    override fun createHeader(): SearchHeader {
        // With no query yet, the header shows an empty string.
        return SearchHeader(searchQuery ?: "", true)
    }

}
