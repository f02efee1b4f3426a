/*
 * Builds the state an expanded notification row draws from one NotificationItem. The picture,
 * small icon, large icon and action lists are all read once, at construction. The notification's
 * own actions, the channel's smart actions and the item's extra actions are merged into one keyed
 * list. The first own action with remote inputs becomes the Reply, and its key matches that
 * action's entry in the list. The large icon, the colours and the dark-theme flag stay mutable
 * through the setters, while actionsRequested is one shared AtomicBoolean that callers flip
 * themselves.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils
import java.util.concurrent.atomic.AtomicBoolean

/** The expanded row's state of one notification: icons, chips and the colours of the current theme. */
class ViewModel(private val item: NotificationItem) {
    /** The notification's reply action and the replies offered for it. */
    class Reply(private val key: String, private val replies: List<CharSequence>, val action: Notification.Action, val item: NotificationItem) {
        fun key() = key
        fun replies() = replies
    }

    private val context = item.getContext()
    private val content = item.getContent()
    /**
     * Only a bitmap under EXTRA_PICTURE becomes this icon; without one it stays null.
     */
    private val icon: Drawable? = item.getExtras().getParcelable<Bitmap>(Notification.EXTRA_PICTURE)?.let { BitmapDrawable(context.resources, it) }
    private val smallIcon: Drawable? = item.getNotification().smallIcon?.loadDrawable(context)
    /**
     * A var, unlike the other icons, so setLargeIcon can replace what loadLargeIcon returned.
     */
    private var largeIcon: Drawable? = item.loadLargeIcon()
    private val actions: List<NotificationAction>
    private val reply: Reply?
    private var textColor = item.iconColor(false)
    /**
     * Starts as item.iconColor(false) with alpha 0x29, the same colour textColor starts from but
     * mostly transparent.
     */
    private var backgroundColor = defaultBackgroundColor()
    /**
     * Null until setDarkTheme runs, so readers can tell "not yet known" apart from a light theme.
     */
    private var darkTheme: Boolean? = null
    private val actionsRequested = AtomicBoolean()

    init {
        val own = item.getNotification().actions.orEmpty()
        // Keys are the prefix plus the index within its own list, so the third own action is
        // "action:2" and the first smart action is "smart:0"; a null title becomes "".
        fun map(prefix: String, list: List<Notification.Action>) = list.mapIndexed { i, action ->
            NotificationAction("$prefix$i", action.actionIntent, action.title ?: "", action.getIcon()?.loadDrawable(context))
        }
        // Order is own actions, then smart actions, then extra actions, which keep whatever keys
        // they already carry.
        actions = map("action:", own.toList()) + map("smart:", item.getChannelInfo().actions().orEmpty()) + item.getExtraActions()
        // Only the notification's own actions are searched, and the first match wins; with none,
        // index is -1 and reply stays null.
        val index = own.indexOfFirst { !it.remoteInputs.isNullOrEmpty() }
        // Replies are the channel's replies first, then each remote input's choices in order, with
        // a null choices array adding nothing; the key "action:$index" equals the key map gave
        // this action in actions.
        reply = if (index < 0) null else own[index].let { action ->
            Reply("action:$index", item.getChannelInfo().replies() + action.remoteInputs.flatMap { it.choices.orEmpty().toList() }, action, item)
        }
    }

    fun reply(): Reply? = reply
    fun subtitle(): CharSequence? = content.subtitle()
    fun text(): CharSequence = content.text()
    fun icon() = icon
    fun smallIcon() = smallIcon
    fun largeIcon() = largeIcon
    fun actions() = actions
    fun textColor() = textColor
    fun backgroundColor(): ColorStateList = backgroundColor
    /**
     * Built fresh on each call from the item's current icon colour.
     */
    fun defaultBackgroundColor(): ColorStateList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(item.iconColor(false), 0x29))
    fun darkTheme() = darkTheme
    fun actionsRequested() = actionsRequested

    fun setLargeIcon(drawable: Drawable?) { largeIcon = drawable }
    fun setTextColor(color: Int) { textColor = color }
    fun setBackgroundColor(color: ColorStateList) { backgroundColor = color }
    fun setDarkTheme(dark: Boolean) { darkTheme = dark }
}
