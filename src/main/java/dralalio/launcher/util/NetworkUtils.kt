/*
 * One shared JSON media type with UTF-8 charset.
 */
package dralalio.launcher.util

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object NetworkUtils {
    private val json = "application/json; charset=utf-8".toMediaType()

    fun jsonMediaType(): MediaType = json
}
