package dralalio.launcher.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.content.ContextCompat

/** Theme helpers; also reached as app.launcher.ThemeUtils and common.ThemeUtils. */
object ThemeUtils {
    var isDark = false
        private set

    /** Records whether the resources are in night mode before the activity sets its theme. */
    fun apply(resources: Resources) {
        isDark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    fun isDarkTheme(context: Context): Boolean {
        apply(context.resources)
        return isDark
    }

    fun resolveColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
