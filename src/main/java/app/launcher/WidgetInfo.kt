package app.launcher

import android.os.UserHandle

/** A stored widget row of the home list. */
data class WidgetInfo(
    val id: Int,
    val widgetId: Int,
    val packageName: String,
    val user: UserHandle,
    /** The provider's class name. */
    val providerClassName: String,
    val title: String,
    val subtitle: String,
    val widthPercent: Int,
    val heightDp: Int,
    val flags: Int,
    val layoutMode: Int
)
