/*
 * Checks the running SDK level against M, N and P.
 */
package dralalio.launcher.util

import android.os.Build

object SdkVersions {
    val isAtLeastM get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    val isAtLeastN get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    val isAtLeastP get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
