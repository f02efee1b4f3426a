package common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.core.graphics.ColorUtils
import app.launcher.addNewTaskFlags

/** The package and user that posted a notification. */
class NotificationOwner(sbn: StatusBarNotification) : PackageUserFilter() {
    init {
        record(sbn)
    }

    fun packageName() = packageName
}

object NotificationPrefs {
    var preferences: SharedPreferences? = null

    /** Replies are offered on every dismissible notification, whatever its category. */
    fun showAll() = preferences?.getBoolean("dralalio.launcher.key.NOTIFICATION_SHOW_ALL", false) == true
}

/** An installed app, looked up by package. */
class AppEntry(context: Context, private val packageName: String) {
    private val pm = context.packageManager
    private val info = try { pm.getApplicationInfo(packageName, 0) } catch (e: PackageManager.NameNotFoundException) { null }

    fun isInstalled() = info != null
    fun label(): CharSequence = info?.loadLabel(pm) ?: packageName
}

object ContrastUtils {
    /** Moves [color] toward black (or white) until it reaches [minRatio] against [background]; transparent stays as is. */
    fun ensureContrast(color: Int, background: Int, darken: Boolean, minRatio: Double): Int {
        if (Color.alpha(color) == 0) return color
        val target = if (darken) Color.BLACK else Color.WHITE
        var result = color
        var step = 0
        while (ColorUtils.calculateContrast(result, background) < minRatio && step < 20) {
            result = ColorUtils.blendARGB(color, target, ++step / 20f)
        }
        return result
    }
}

object ThemeMode {
    fun isDark(context: Context) = ThemeUtils.isDarkTheme(context)
}

fun Intent.applyLaunchFlags() = addNewTaskFlags()

fun View.boundsOnScreen(): Rect {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}

fun Context.dimension(@DimenRes res: Int) = resources.getDimension(res)

fun Context.themeColor(@AttrRes attr: Int): Int {
    val values = obtainStyledAttributes(intArrayOf(attr))
    return values.getColor(0, 0).also { values.recycle() }
}

/** Adds views from [factory] or removes the last ones until there are [count]. */
fun ViewGroup.ensureChildCount(count: Int, factory: () -> View) {
    while (childCount < count) addView(factory())
    while (childCount > count) removeViewAt(childCount - 1)
}
