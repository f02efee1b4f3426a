package dralalio.launcher.util

import android.os.Build
import android.os.Looper

/** Platform and behaviour switches read across the app. */
object FeatureFlags {
    val hasWidgetFeatures get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    val hasCleartextNetworkDetection get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    val hasContentUriPermissionDetection get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val hasCredentialProtectedDetection get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val useLauncherApps get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val useShortcutHost get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    /** True on the main thread, where callbacks can run at once instead of being posted. */
    val runDirectly get() = Looper.myLooper() == Looper.getMainLooper()
    const val synchronousWrites = false
    const val asyncDisabled = false
    /** A feature-preview build offers no purchases. */
    const val isFeaturePreview = false
}
