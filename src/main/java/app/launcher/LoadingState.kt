package app.launcher

import androidx.lifecycle.MutableLiveData

/** Whether a search is loading; the search bar observes it. */
class LoadingState : MutableLiveData<Boolean>(false) {
    fun setLoading(loading: Boolean) {
        value = loading
    }
}
