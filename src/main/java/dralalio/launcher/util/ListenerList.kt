package dralalio.launcher.util

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners in registration order; one registration each, safe to change while iterating. */
class ListenerList<T> : Iterable<T> {
    private val list = CopyOnWriteArrayList<T>()

    fun addListener(listener: T) {
        list.addIfAbsent(listener)
    }

    fun removeListener(listener: T) {
        list.remove(listener)
    }

    override fun iterator(): Iterator<T> = list.iterator()
}
