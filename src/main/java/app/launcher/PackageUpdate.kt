package app.launcher

/** One changed package of the user with the given serial number. */
data class PackageUpdate(val packageName: String, val serialNumber: Long)
