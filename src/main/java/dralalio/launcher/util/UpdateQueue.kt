package dralalio.launcher.util

/** A batch of pending updates, in arrival order. */
class UpdateQueue<T>(capacity: Int = 10) : ArrayList<T>(capacity)
