/*
 * Wraps one StatusBarNotification and its ChannelInfo, and works out at construction the values
 * used to order, match and lay out the item: group-summary and dismissible flags, importance, a
 * layout type from 0 to 3, and a cached key hash. Equality and hashCode depend only on the
 * notification key, so two items with the same key match even when their content or channel
 * differ. Rendering goes through one ViewModel kept in an AtomicReference, which getOrCreateState
 * must store before bind runs. Text comes from a NotificationContent that is built on first use,
 * and the item can also open, dismiss, or show settings for its notification.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.get

import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.util.ActivityOptionsHelper
import dralalio.launcher.util.DrawableUtils
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.SdkVersions

import common.AppEntry
import common.ContrastUtils
import common.ErrorReporter
import common.NotificationAdapter
import common.NotificationOwner
import common.NotificationPrefs
import common.ThemeMode
import common.applyLaunchFlags
import common.boundsOnScreen
import common.dimension
import common.ensureChildCount
import common.themeColor

import com.google.android.material.chip.Chip

import java.util.concurrent.atomic.AtomicReference

/**
 * extraActions defaults to empty; withSmartActions fills it by way of the copy constructor below.
 */
class NotificationItem(
    private val context: Context,
    private val statusBarNotification: StatusBarNotification,
    private val channelInfo: ChannelInfo,
    private val extraActions: Collection<NotificationAction> = emptyList()
) {

    /**
     * Built from the same StatusBarNotification; openNotificationSettings reads its packageName
     * for the settings intent.
     */
    private val owner = NotificationOwner(statusBarNotification)

    /**
     * These are read once in init, and the getters below return the values read then.
     */
    private val notification: Notification
    private val extras: Bundle
    private val category: String?
    private val template: String?
    
    private val keyHash: Int
    /**
     * Set only when the notification has a group key and FLAG_GROUP_SUMMARY; isNewerThan uses it
     * to break ties between equal groups.
     */
    private val groupSummary: Boolean
    /**
     * False only when FLAG_ONGOING_EVENT is set; dismiss then refuses unless forced, and canReply
     * returns false.
     */
    private val dismissible: Boolean
    /**
     * Taken from the channel, not the notification; it feeds canReply, layoutType and both
     * ordering methods.
     */
    private val importance: Int
    /**
     * Takes a value from 0 to 3: isSelectable needs above 0, isGroupSummaryStack needs above 1,
     * and isShortcut needs exactly 3.
     */
    private val layoutType: Int
    
    /**
     * Built from this item on first access. The JvmName keeps the generated getter from clashing
     * with the explicit getContent() below.
     */
    @get:JvmName("lazyContent") private val content: NotificationContent by lazy { NotificationContent(this) }
    /**
     * Holds at most one ViewModel. getOrCreateState fills it, and bind fails its require if it is
     * still null.
     */
    private val rowState = AtomicReference<ViewModel>()
    
    /**
     * Starts false for every new instance, including copies, and only markSeen changes it.
     */
    private var seen: Boolean = false
    /**
     * Null until setRemovalReason is called; getRemovalReason returns whatever was last stored.
     */
    private var removalReason: Int? = null

    /**
     * Assigned in init from extras; isGroupConversation exposes it.
     */
    private val groupConversation: Boolean
    /**
     * Evaluated through LauncherUtils.lazyFast; any one of the four signals makes isMediaStyle
     * true.
     */
    private val mediaCheck: Boolean by LauncherUtils.lazyFast {
        template == "android.app.Notification\$MediaStyle" ||
        category == "transport" ||
        extras.get("android.mediaSession") != null ||
        extras.getBoolean("android.contains.customView", false)
    }

    /**
     * Creates a new item for the same context and StatusBarNotification, replacing the channel
     * info or extra actions. All derived fields are computed again, and the new item starts with
     * no ViewModel, seen false and no removal reason.
     */
    constructor(
        other: NotificationItem,
        channelInfo: ChannelInfo = other.channelInfo,
        extraActions: Collection<NotificationAction> = other.extraActions
    ) : this(other.context, other.statusBarNotification, channelInfo, extraActions)

    init {
        notification = statusBarNotification.notification
        extras = notification.extras
        category = notification.category
        template = extras.getString("android.template")
        // Caching the hash lets hasKey, isSameKey and hashCode reject mismatches before any string
        // comparison.
        keyHash = getKey().hashCode()
        val group = notification.group
        val flags = notification.flags
        // A group summary has a group key and FLAG_GROUP_SUMMARY set; a group key alone is not
        // enough.
        groupSummary = group != null && (flags and Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY
        dismissible = (flags and Notification.FLAG_ONGOING_EVENT) != Notification.FLAG_ONGOING_EVENT
        
        // importance must be assigned before computeLayoutType runs, because that method reads
        // it. Called any earlier, it would see the field's default of 0.
        importance = channelInfo.importance()
        layoutType = computeLayoutType()
        
        // Stays false when category is "msg" or the SDK is below N. On P and above it reads the
        // boolean extra, which defaults to false if missing. On N to O it becomes true if a
        // conversation title key is present at all.
        var groupConversation = false
        if (category != "msg") {
            if (SdkVersions.isAtLeastP) {
                groupConversation = extras.getBoolean("android.isGroupConversation")
            } else if (SdkVersions.isAtLeastN) {
                groupConversation = extras.containsKey("android.conversationTitle")
            }
        }
        this.groupConversation = groupConversation
    }

    /**
     * Example: a MediaStyle template is not in styleClassNames, so the result is 0. A null
     * template with category "social", on a badge-showing, non-silent channel with no actions,
     * dismissible and at IMPORTANCE_DEFAULT, gives 2.
     */
    private fun computeLayoutType(): Int {
        if (template != null && !styleClassNames.contains(template)) return 0
        
        var result = 1
        // Raising the layout needs a badge-showing, non-silent channel and a dismissible notification
        // whose importance is not IMPORTANCE_MIN. Any channel actions give 3, category "msg" gives
        // 3, and any category outside quietCategories gives 2, including a null one.
        if (channelInfo.canShowBadge() && !channelInfo.isSilent()) {
            val isMinImportance = importance == NotificationManager.IMPORTANCE_MIN
            if (dismissible && !isMinImportance) {
                if (channelInfo.actions() != null) return 3
                
                result = if (category == "msg") {
                    3
                } else if (!quietCategories.contains(category)) {
                    2
                } else {
                    1
                }
            }
        }
        return result
    }

    /**
     * Checks run in order: an ongoing notification cannot reply; the showAll preference allows
     * everything; IMPORTANCE_HIGH is refused; after that only a null category or one in
     * conversationCategories passes. For example, "promo" at default importance gives true, while
     * "msg" gives false.
     */
    fun canReply(): Boolean {
        if (!dismissible) return false
        if (NotificationPrefs.showAll()) return true
        if (importance == NotificationManager.IMPORTANCE_HIGH) return false
        return category == null || conversationCategories.contains(category)
    }

    fun isNewerThan(other: NotificationItem): Boolean {
        val group = getGroup()
        val otherGroup = other.getGroup()
        // When both have groups, the greater group string wins. On a tie the group summary
        // wins, and if both or neither have it, isNewerByKey decides. When either group is null,
        // this one wins only if it has a group.
        return if (group != null && otherGroup != null) {
            // Example: group "b" against group "a" makes compareTo positive, so this item is newer
            // whatever else differs. Two items with null groups are never newer than each other.
            val cmp = group.compareTo(otherGroup)
            if (cmp != 0) cmp > 0
            else when {
                groupSummary && !other.groupSummary -> true
                !groupSummary && other.groupSummary -> false
                else -> isNewerByKey(other)
            }
        } else {
            group != null
        }
    }

    /**
     * Matches hashCode, which returns keyHash, so items in hash sets are deduplicated by
     * notification key.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || (other is NotificationItem && isSameKey(other))
    }

    /**
     * Adds post time and ChannelInfo equality to the key match, so a repost under the same key
     * counts as changed content.
     */
    fun isSameContent(other: NotificationItem): Boolean {
        return this === other || (isSameKey(other) && getPostTime() == other.getPostTime() && channelInfo == other.channelInfo)
    }

    fun isSameItem(other: NotificationItem): Boolean {
        return this === other || isSameKey(other)
    }

    /**
     * Compares only the counts of messages and participants, not what they contain.
     */
    fun hasSameSize(other: NotificationItem): Boolean {
        return channelInfo.messages().size == other.channelInfo.messages().size &&
            channelInfo.participants().size == other.channelInfo.participants().size
    }

    /**
     * The caller passes key.hashCode() as hash. If it does not match keyHash, the string
     * comparison is skipped.
     */
    fun hasKey(key: String, hash: Int): Boolean {
        if (keyHash != hash) return false
        return getKey() == key
    }

    private fun isSameKey(other: NotificationItem): Boolean {
        if (keyHash != other.keyHash) return false
        return getKey() == other.getKey()
    }

    /**
     * Higher importance wins first. Next, the lexicographically smaller sort key wins: "a" beats
     * "b". Equal sort keys fall through to compareAgeTo. If either sort key is null, this item
     * wins only if it has one.
     */
    fun isNewerByKey(other: NotificationItem): Boolean {
        if (importance != other.importance) return importance > other.importance
        
        val thisKey = getSortKey()
        val otherKey = other.getSortKey()
        return if (thisKey != null && otherKey != null) {
            val cmp = thisKey.compareTo(otherKey)
            if (cmp != 0) cmp < 0
            else compareAgeTo(other)
        } else {
            thisKey != null
        }
    }

    /**
     * Compares layoutType first, then importance, then the later when timestamp. Equal timestamps
     * return false both ways.
     */
    private fun compareAgeTo(other: NotificationItem): Boolean {
        return if (layoutType != other.layoutType) {
            layoutType > other.layoutType
        } else if (importance != other.importance) {
            importance > other.importance
        } else {
            getWhen() > other.getWhen()
        }
    }

    fun getKey(): String = statusBarNotification.key
    fun getPostTime(): Long = statusBarNotification.postTime
    fun getWhen(): Long = notification.`when`
    fun getGroup(): String? = notification.group
    private fun getSortKey(): String? = notification.sortKey
    fun isGroupSummary(): Boolean = groupSummary
    fun isDismissible(): Boolean = dismissible
    /**
     * open reads this flag to decide whether a successful launch should also cancel the
     * notification.
     */
    private fun isAutoCancel(): Boolean = (notification.flags and Notification.FLAG_AUTO_CANCEL) != 0
    fun isMediaStyle(): Boolean = mediaCheck
    fun isSeen(): Boolean = seen
    fun markSeen() { seen = true }
    /**
     * Passes the notification color through ContrastUtils.ensureContrast. iconColor treats a
     * result of 0 as having no accent.
     */
    fun accentColor(): Int = ContrastUtils.ensureContrast(notification.color, -1, true, 3.0)

    /**
     * Notification.getLargeIcon exists only from M, so older releases always get null.
     */
    fun loadLargeIcon(): Drawable? {
        return if (SdkVersions.isAtLeastM) {
            notification.getLargeIcon()?.loadDrawable(context)
        } else null
    }

    /**
     * If the state's reply has the same key as the clicked action, the reply UI opens instead of
     * the action's intent being fired. The result reports whether that handler or launch
     * succeeded.
     */
    private fun onChipClicked(
        core: LauncherCore,
        state: ViewModel,
        action: NotificationAction,
        view: View
    ): Boolean {
        val reply = state.reply()?.takeIf { action.key() == it.key() }
        if (reply != null) {
            return core.replyHandler().openReply(reply)
        }
        return LauncherUtils.startIntent(context, view, action.intent())
    }

    /**
     * Null when the content has no time label, which makes bindTime hide the time and its divider.
     */
    private fun getTimeText(): CharSequence? = content.timeLabel()?.text()

    /**
     * The theme is updated first so that bindActions reads the refreshed text and background
     * colors from the state.
     */
    fun bind(core: LauncherCore, holder: NotificationAdapter.ExpandedHolder, skipFirstAction: Boolean) {
        val state = rowState.get()
        require(state != null)
        updateThemeIfNeeded(holder.itemView.context, state)
        bindText(holder, state)
        bindIcons(holder, state)
        bindActions(core, holder, state, skipFirstAction)
    }

    /**
     * Shows the app label as the header, the subtitle as the title and the body as the text. The
     * body uses 3 lines for the shortcut layout and 1 otherwise, and maxLines is written only when
     * it changes.
     */
    fun bindCompact(app: AppEntry, holder: NotificationAdapter.BaseHolder) {
        val subtitle = content.subtitle()
        val bodyText = content.text()
        bindTime(holder)
        holder.headerView().text = app.label()
        val showSubtitle = isNewer() && !subtitle.isNullOrEmpty()
        val showText = isNewer() && bodyText.isNotEmpty()

        holder.titleView().apply {
            if (showSubtitle) {
                visibility = View.VISIBLE
                text = subtitle
            } else {
                visibility = View.GONE
            }
        }

        holder.textView().apply {
            if (showText) {
                visibility = View.VISIBLE
                val lines = if (isShortcut()) 3 else 1
                if (maxLines != lines) {
                    maxLines = lines
                }
                text = bodyText
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The header shows the subtitle when it is non-empty and otherwise the content title. The
     * header icon appears only when the state has no main icon but does have a large icon, so the
     * same picture is never shown in two places.
     */
    private fun bindText(holder: NotificationAdapter.ExpandedHolder, state: ViewModel) {
        val subtitle = state.subtitle()
        val itemTitle = content.title()
        val largeIcon = state.largeIcon()
        val hasSubtitle = subtitle != null && !subtitle.isEmpty()
        
        holder.headerView().apply {
            if (hasSubtitle || itemTitle?.isNotEmpty() == true) {
                visibility = View.VISIBLE
                text = if (hasSubtitle) subtitle else itemTitle
            } else {
                visibility = View.GONE
            }
        }
        bindTime(holder)

        holder.headerIconView().apply {
            if (state.icon() == null && largeIcon != null) {
                visibility = View.VISIBLE
                setImageDrawable(largeIcon)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The title view is always hidden in the expanded row because bindText already puts the title
     * or subtitle in the header. The body text is measured ahead through PrecomputedTextCompat
     * with the view's own metrics params.
     */
    private fun bindIcons(holder: NotificationAdapter.ExpandedHolder, state: ViewModel) {
        val icon = state.icon()
        val smallIcon = state.smallIcon()
        val text = state.text()

        holder.largeIconView().apply {
            if (icon != null) {
                visibility = View.VISIBLE
                setImageDrawable(icon)
            } else {
                visibility = View.GONE
            }
        }
        holder.titleView().visibility = View.GONE
        
        holder.textView().apply {
            if (text.isNotEmpty()) {
                visibility = View.VISIBLE
                setTextFuture(PrecomputedTextCompat.getTextFuture(text, textMetricsParamsCompat, null))
            } else {
                visibility = View.GONE
            }
        }
        
        holder.pictureView().apply {
            if (smallIcon != null) {
                visibility = View.VISIBLE
                setImageDrawable(smallIcon)
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun bindActions(
        core: LauncherCore,
        holder: NotificationAdapter.ExpandedHolder,
        state: ViewModel,
        skipFirstAction: Boolean
    ) {
        val actions = state.actions()
        val reply = state.reply()
        // With a reply and skipFirstAction set, actions[0] is left out of the chips. Example: 3
        // actions, offset 1 and 2 replies give 4 chips: indices 0–1 show actions[1] and
        // actions[2], and indices 2–3 show replies[0] and replies[1].
        val offset = if (reply != null && skipFirstAction) 1 else 0
        val group = holder.actionsGroup()
        val actionsCount = actions.size - offset
        val replies = reply?.replies()
        val repliesCount = replies?.size ?: 0
        val chipContext = holder.itemView.context
        
        // Brings the child count to the number of action chips plus reply chips; new chips get the
        // font selected here.
        group.ensureChildCount(actionsCount + repliesCount) {
            Chip(chipContext).apply {
                typeface = core.appearance().fonts().select(true, true)
            }
        }

        val childCount = group.childCount

        // Chips are reused across binds, so every pass resets text, tag, icon, stroke, colors and
        // listener. Otherwise a reply chip could keep an old action's icon or click handler.
        for (i in 0 until childCount) {
            if (i < actionsCount) {
                val action = actions[i + offset]
                val chip = group[i] as Chip
                chip.apply {
                    text = action.title()
                    tag = action
                    chipIcon = action.icon()
                    chipStrokeWidth = 0.0f
                    setTextColor(state.textColor())
                    setChipBackgroundColor(state.backgroundColor())
                    setOnClickListener {
                        onChipClicked(core, state, action, it)
                    }
                }
            } else {
                // Reply chips are filled with the theme's background color and given a stroke of
                // the dimension width, which sets them apart from the action chips.
                val strokeColor = ColorStateList.valueOf(group.context.themeColor(R.attr.backgroundColor))
                val strokeWidth = context.dimension(R.dimen.notification_reply_chip_stroke_width)
                // For the reply part of the loop, i minus actionsCount counts from 0 across the
                // reply texts.
                val replyText = replies!![i - actionsCount]
                val chip = group[i] as Chip
                chip.apply {
                    text = replyText
                    tag = replyText
                    chipIcon = null
                    chipStrokeWidth = strokeWidth
                    setTextColor(group.context.themeColor(R.attr.onBackgroundSecondaryColor))
                    setChipBackgroundColor(strokeColor)
                    setOnClickListener {
                        // Sends the chip's current text along with the reply object captured from
                        // the state.
                        core.replyHandler().sendReply(reply, chip.text)
                    }
                }
            }
        }
    }

    /**
     * The divider and the time are always shown or hidden together, depending on whether the time
     * text is non-empty.
     */
    fun bindTime(holder: NotificationAdapter.BaseHolder) {
        val timeText = getTimeText()
        val hasText = !timeText.isNullOrEmpty()
        val newVisibility = if (hasText) View.VISIBLE else View.GONE
        
        holder.timeDividerView().visibility = newVisibility
        holder.timeView().apply {
            if (hasText) {
                visibility = View.VISIBLE
                text = timeText
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Colors are computed again only when the theme recorded in the state differs from the theme
     * of the binding context.
     */
    private fun updateThemeIfNeeded(context: Context, state: ViewModel) {
        if (state.darkTheme() != ThemeMode.isDark(context)) {
            applyTheme(context, state)
        }
    }

    /**
     * The dark background is a fixed color resolved from the item's own context; the light
     * background falls back to the state's default. The large icon is tinted after setTextColor so
     * that it picks up the new text color.
     */
    private fun applyTheme(context: Context, state: ViewModel) {
        val dark = ThemeMode.isDark(context)
        state.setDarkTheme(dark)
        state.setTextColor(iconColor(dark))
        state.setBackgroundColor(
            if (dark) {
                ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.background_secondary_dark))
            } else {
                state.defaultBackgroundColor()
            }
        )
        state.setLargeIcon(
            DrawableUtils.tint(
                state.largeIcon(),
                state.textColor()
            )
        )
    }

    /**
     * Dark mode always uses the dark foreground color. In light mode the accent is used if it is
     * non-zero, and otherwise a default icon color.
     */
    fun iconColor(dark: Boolean): Int = if (dark) {
        ContextCompat.getColor(context, R.color.on_background_dark)
    } else if (accentColor() != 0) {
        accentColor()
    } else {
        ContextCompat.getColor(context, R.color.notification_icon_default_color)
    }

    fun getOrCreateState(): ViewModel {
        return rowState.get() ?: ViewModel(this).let { 
            // Only the first stored state is kept, because compareAndSet never replaces a state
            // that is already set; a caller that loses the race gets the stored one.
            if (rowState.compareAndSet(null, it)) it else rowState.get()
        }
    }

    /**
     * Runs at most once per state, because the actionsRequested flag is set before extraction; a
     * later call returns null even if the first call found nothing. Actions are extracted from the
     * state's text and the when timestamp.
     */
    fun withSmartActions(): NotificationItem? {
        val state = getOrCreateState()
        if (state.actionsRequested().getAndSet(true)) {
            return null
        }
        val list = SmartActionExtractor.extract(state.text(), getWhen(), context)
        if (list.isEmpty()) {
            return null
        }
        // The copy shares this notification and replaces only its extra actions with the extracted
        // ones.
        return NotificationItem(this, extraActions = list)
    }

    /**
     * An ongoing notification is cancelled only when force is true. Otherwise the result comes
     * from core.notifications().cancel.
     */
    fun dismiss(core: LauncherCore, force: Boolean): Boolean {
        if (!dismissible && !force) {
            return false
        }
        return core.notifications().cancel(this)
    }

    /**
     * Sends the content intent, or the full-screen intent if there is none. On success an
     * auto-cancel notification is dismissed with force. On failure an activity-not-found error is
     * shown and false is returned.
     */
    fun open(core: LauncherCore, view: View): Boolean {
        val intent = notification.contentIntent ?: notification.fullScreenIntent
        val sent = LauncherUtils.sendPendingIntent(context, view, intent, null)
        if (sent) {
            if (isAutoCancel()) {
                dismiss(core, true)
            }
        } else {
            ErrorReporter.showActivityNotFound(context)
            return false
        }
        return true
    }

    /**
     * App-level settings pass the channel id as the fragment argument key, both as a direct extra
     * and inside the show_fragment_args bundle. Channel-level settings use the CHANNEL_ID extra.
     * Both add the package, and launch errors are reported rather than thrown.
     */
    fun openNotificationSettings(view: View? = null, appLevel: Boolean = true) {
        val channelId = channelInfo.id()
        val action = if (appLevel) "android.settings.APP_NOTIFICATION_SETTINGS" else "android.settings.CHANNEL_NOTIFICATION_SETTINGS"
        val intent = Intent(action)
        if (appLevel) {
            val bundle = Bundle()
            intent.putExtra(":settings:fragment_args_key", channelId)
            bundle.putString(":settings:fragment_args_key", channelId)
            intent.putExtra(":settings:show_fragment_args", bundle)
        } else {
            intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
        }
        val settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", owner.packageName())
        settingsIntent.applyLaunchFlags()
        settingsIntent.sourceBounds = view?.boundsOnScreen()
        // With a null view, fromView is expected to give null, and the default options are used
        // instead.
        val options = ActivityOptionsHelper.fromView(view) ?: ActivityOptionsHelper.defaultOptions(context)
        try {
            context.startActivity(settingsIntent, options)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showActivityNotFound(context)
        } catch (e: Exception) {
            ErrorReporter.showError(context, e)
        }
    }

    fun getContext(): Context = context
    fun getChannelInfo(): ChannelInfo = channelInfo
    fun getExtraActions(): Collection<NotificationAction> = extraActions
    fun owner(): NotificationOwner = owner
    fun getCategory(): String? = category
    fun getTemplate(): String? = template
    fun getExtras(): Bundle = extras
    fun getNotification(): Notification = notification
    fun getStatusBarNotification(): StatusBarNotification = statusBarNotification
    fun getContent(): NotificationContent = content

    /**
     * False when there is no time label; otherwise the label decides whether its text would change
     * at now.
     */
    fun shouldRefresh(now: Long): Boolean = content.timeLabel()?.hasChanged(now) ?: false

    fun isGroupConversation(): Boolean = groupConversation
    fun isShortcut(): Boolean = layoutType == 3
    /**
     * Layout type 0, which an unlisted template produces, marks the item as not selectable.
     */
    fun isSelectable(): Boolean = layoutType > 0
    fun hasLargeIcon(): Boolean = SdkVersions.isAtLeastM && notification.getLargeIcon() != null
    fun isGroupSummaryStack(): Boolean = layoutType > 1
    private fun isNewer(): Boolean = true

    fun setTime(time: Long?) {}
    fun setRemovalReason(reason: Int?) { removalReason = reason }
    fun getRemovalReason(): Int? = removalReason

    /**
     * Must stay consistent with equals, which compares only keys.
     */
    override fun hashCode(): Int = keyHash

    /**
     * Forces the lazy content to be built, since it reads title, subtitle and text.
     */
    override fun toString(): String {
        return "${content.title()}: ${content.subtitle()} - ${content.text()}"
    }

    companion object {
        /**
         * Notifications in these categories stay at layout type 1 even when the channel would
         * otherwise allow 2.
         */
        private val quietCategories = setOf("promo", "sys", "progress", "err", "service")
        
        /**
         * Any non-null template outside this set makes computeLayoutType return 0 right away.
         */
        private val styleClassNames: Set<String>
        
        /**
         * canReply accepts these categories, or a null one, once the earlier checks pass.
         */
        private val conversationCategories: Set<String>

        init {
            styleClassNames = setOf(
                "android.app.Notification\$Style",
                "android.app.Notification\$MessagingStyle",
                "android.app.Notification\$BigTextStyle",
                "android.app.Notification\$InboxStyle",
                "android.app.Notification\$BigPictureStyle"
            )
            conversationCategories = setOf(
                "social",
                "recommendation",
                "promo"
            )
        }
    }
}
