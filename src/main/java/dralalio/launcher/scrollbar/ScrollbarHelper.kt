package dralalio.launcher.scrollbar

import android.content.Context
import androidx.lifecycle.MutableLiveData

/** The scrollbar view model: the home list's sections and whether the scrollbar may show. */
class ScrollbarHelper(context: Context) {
    private val items = MutableLiveData<List<ScrollbarEntry.Item>>()
    private val allowed = MutableLiveData(true)

    fun getItems() = items
    fun getAllowed() = allowed
}
