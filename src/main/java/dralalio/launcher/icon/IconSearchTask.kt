package dralalio.launcher.icon

import app.launcher.IconLoader
import dralalio.launcher.core.Launcher
import dralalio.launcher.util.NameSanitizer
import kotlinx.coroutines.launch

/**
 * Finds the icons of [source] whose name contains [query], one page after [pageToken], and hands
 * [current] plus that page to [owner] on the main thread.
 */
class IconSearchTask(
    launcher: Launcher,
    owner: CustomIconSearch,
    source: IconPack,
    current: List<CustomIconItem>,
    pageToken: String?,
    query: String,
    loader: IconLoader
) {
    class Result(val icons: List<CustomIconItem>, val nextPageToken: String?)

    init {
        launcher.launch {
            val matches = loader.loadIcons(source)
                .filter { NameSanitizer.sanitize(it.getEntryName(), false).contains(query.trim(), ignoreCase = true) }
            val start = minOf(pageToken?.toInt() ?: 0, matches.size)
            val end = minOf(start + PAGE_SIZE, matches.size)
            val page = matches.subList(start, end).map { CustomIconItem(launcher, owner, it) }
            owner.onSearchResult(Result(current + page, if (end < matches.size) end.toString() else null))
        }
    }

    companion object {
        const val PAGE_SIZE = 48
    }
}
