package dralalio.launcher.notification

import android.app.Notification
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

class NotificationItem(
    private val context: Context,
    private val statusBarNotification: StatusBarNotification,
    private val channelInfo: ChannelInfo,
    private val siblings: Collection<NotificationAction> = emptyList()
) {

    private val launcher = NotificationOwner(statusBarNotification)

    private val notification: Notification
    private val extras: Bundle
    private val category: String?
    private val template: String?
    
    private val itemKey: Int
    private val hasGroup: Boolean
    private val dismissible: Boolean
    private val priorityRank: Int
    private val layoutType: Int
    
    @get:JvmName("lazyViewModel") private val viewModel: NotificationContent by lazy { NotificationContent(this) }
    private val replyState = AtomicReference<ViewModel>()
    
    private var seen: Boolean = false
    private var removalReason: Int? = null

    private val isSameCategoryReply: Boolean
    private val mediaCheck: Boolean by LauncherUtils.lazyFast {
        template == "android.app.Notification\$MediaStyle" ||
        category == "transport" ||
        extras.get("android.mediaSession") != null ||
        extras.getBoolean("android.contains.customView", false)
    }

    constructor(
        wg: NotificationItem,
        channelInfo: ChannelInfo = wg.channelInfo,
        siblings: Collection<NotificationAction> = wg.siblings
    ) : this(wg.context, wg.statusBarNotification, channelInfo, siblings)

    init {
        notification = statusBarNotification.notification
        extras = notification.extras
        category = notification.category
        template = extras.getString("android.template")
        itemKey = getKey().hashCode()
        val group = notification.group
        val flags = notification.flags
        // A notification counts as grouped only when it has a group key and bit 512 is set in its
        // flags; a group key alone is not enough.
        hasGroup = group != null && (flags and 512) == 512
        dismissible = (flags and 2) != 2
        
        // priorityRank must be assigned before computeLayoutType runs, because that method reads
        // it. Called any earlier, it would see the field's default of 0.
        priorityRank = channelInfo.importance()
        layoutType = computeLayoutType()
        
        // Only applies when the category is not "msg". On P and later the isGroupConversation
        // extra decides. On N through O, any conversation title counts. Below N it stays false.
        var isSameCategoryReply = false
        if (category != "msg") {
            if (SdkVersions.isAtLeastP) {
                isSameCategoryReply = extras.getBoolean("android.isGroupConversation")
            } else if (SdkVersions.isAtLeastN) {
                isSameCategoryReply = extras.containsKey("android.conversationTitle")
            }
        }
        this.isSameCategoryReply = isSameCategoryReply
    }

    private fun computeLayoutType(): Int {
        // A template outside styleClassNames, such as a media style, gives layout 0, which
        // isSelectable treats as not selectable.
        if (template != null && !styleClassNames.contains(template)) return 0
        
        var result = 1
        // Raising the layout needs an important, non-silent channel and a dismissible notification
        // whose rank is not 1. Any channel actions give 3, category "msg" gives 3, and any
        // category outside quietCategories gives 2, including a null one.
        if (channelInfo.isImportant() && !channelInfo.isSilent()) {
            val isPriority = priorityRank == 1
            if (dismissible && !isPriority) {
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

    fun canReply(): Boolean {
        // Non-dismissible notifications never allow a reply, even when showAll is on.
        if (!dismissible) return false
        if (NotificationPrefs.showAll()) return true
        if (priorityRank == 4) return false
        // A null category allows a reply. Otherwise the category must be in
        // conversationCategories.
        return category == null || conversationCategories.contains(category)
    }

    fun isNewerThan(wg: NotificationItem): Boolean {
        val group = getGroup()
        val otherGroup = wg.getGroup()
        // When both have groups, the greater group string wins. On a tie the one with hasGroup
        // wins, and if both or neither have it, isNewerByKey decides. When either group is null,
        // this one wins only if it has a group.
        return if (group != null && otherGroup != null) {
            val cmp = group.compareTo(otherGroup)
            if (cmp != 0) cmp > 0
            else when {
                hasGroup && !wg.hasGroup -> true
                !hasGroup && wg.hasGroup -> false
                else -> isNewerByKey(wg)
            }
        } else {
            group != null
        }
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other is NotificationItem && isSameKey(other))
    }

    fun isSameContent(wg: NotificationItem): Boolean {
        // The same key with a different post time or channel info counts as changed content, so a
        // repost of one key is not the same content.
        return this === wg || (isSameKey(wg) && getPostTime() == wg.getPostTime() && channelInfo == wg.channelInfo)
    }

    fun isSameItem(wg: NotificationItem): Boolean {
        return this === wg || isSameKey(wg)
    }

    fun hasSameSize(wg: NotificationItem): Boolean {
        // Only the counts of messages and participants are compared, not their contents.
        return channelInfo.messages().size == wg.channelInfo.messages().size &&
            channelInfo.participants().size == wg.channelInfo.participants().size
    }

    fun hasKey(key: String, hash: Int): Boolean {
        // The cached hash rejects most keys cheaply. Equal hashes still need the string compare,
        // because different keys can collide.
        if (itemKey != hash) return false
        return getKey() == key
    }

    private fun isSameKey(wg: NotificationItem): Boolean {
        if (itemKey != wg.itemKey) return false
        return getKey() == wg.getKey()
    }

    fun isNewerByKey(wg: NotificationItem): Boolean {
        // A higher rank wins first. Then the lexicographically smaller sort key wins, and equal
        // sort keys fall through to compareAgeTo. If only one side has a sort key, that side wins;
        // if neither does, the result is false.
        if (priorityRank != wg.priorityRank) return priorityRank > wg.priorityRank
        
        val thisKey = getKeyHash()
        val otherKey = wg.getKeyHash()
        return if (thisKey != null && otherKey != null) {
            val cmp = thisKey.compareTo(otherKey)
            if (cmp != 0) cmp < 0
            else compareAgeTo(wg)
        } else {
            thisKey != null
        }
    }

    private fun compareAgeTo(wg: NotificationItem): Boolean {
        return if (layoutType != wg.layoutType) {
            layoutType > wg.layoutType
        } else if (priorityRank != wg.priorityRank) {
            priorityRank > wg.priorityRank
        } else {
            getWhen() > wg.getWhen()
        }
    }

    fun getKey(): String = statusBarNotification.key
    fun getPostTime(): Long = statusBarNotification.postTime
    fun getWhen(): Long = notification.`when`
    fun getGroup(): String? = notification.group
    private fun getKeyHash(): String? = notification.sortKey
    fun hasGroupKey(): Boolean = hasGroup
    fun isDismissible(): Boolean = dismissible
    private fun isAutoCancel(): Boolean = (notification.flags and 16) != 0
    fun isMediaStyle(): Boolean = mediaCheck
    fun isSeen(): Boolean = seen
    fun markSeen() { seen = true }
    fun accentColor(): Int = ContrastUtils.ensureContrast(notification.color, -1, true, 3.0)

    fun loadLargeIcon(): Drawable? {
        return if (SdkVersions.isAtLeastM) {
            notification.getLargeIcon()?.loadDrawable(context)
        } else null
    }

    private fun onChipClicked(
        wg: LauncherCore,
        viewModel: ViewModel,
        action: NotificationAction,
        view: View
    ): Boolean {
        val reply = viewModel.channelInfo()?.takeIf { action.key() == it.key() }
        if (reply != null) {
            return wg.replyHandler().openReply(reply)
        }
        return LauncherUtils.startIntent(context, view, action.itemId())
    }

    private fun getRemoteInputLabel(): CharSequence? = viewModel.timeLabel()?.text()

    fun bind(wg: LauncherCore, o: NotificationAdapter.ExpandedHolder, z: Boolean) {
        val tlz = replyState.get()
        // getOrCreateState must have run before bind, otherwise this throws
        // IllegalArgumentException.
        require(tlz != null)
        // The theme is refreshed first because it updates the text color, background and tinted
        // large icon that the following binds read.
        updateThemeIfNeeded(o.itemView.context, tlz)
        bindText(o, tlz)
        bindIcons(o, tlz)
        bindActions(wg, o, tlz, z)
    }

    fun bindCompact(app: AppEntry, o: NotificationAdapter.BaseHolder) {
        val content = getViewModel()
        val subtitle = content.subtitle()
        val bodyText = content.text()
        setTitleVisibility(o)
        o.headerView().text = app.label()
        val showSubtitle = isNewer() && !subtitle.isNullOrEmpty()
        val showText = isNewer() && bodyText.isNotEmpty()

        o.titleView().apply {
            if (showSubtitle) {
                visibility = View.VISIBLE
                text = subtitle
            } else {
                visibility = View.GONE
            }
        }

        o.textView().apply {
            if (showText) {
                visibility = View.VISIBLE
                // Shortcut layouts (type 3) show up to three lines of body text, others one.
                val lines = if (isShortcut()) 3 else 1
                // The setter is skipped when nothing changes, since TextView.setMaxLines requests
                // a new layout.
                if (maxLines != lines) {
                    maxLines = lines
                }
                text = bodyText
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun bindText(wg: NotificationAdapter.ExpandedHolder, tlz: ViewModel) {
        val subtitle = tlz.subtitle()
        val itemTitle = viewModel.title()
        val largeIcon = tlz.largeIcon()
        val hasSubtitle = subtitle != null && !subtitle.isEmpty()
        
        wg.headerView().apply {
            if (hasSubtitle || itemTitle?.isNotEmpty() == true) {
                visibility = View.VISIBLE
                // The state's subtitle is preferred; the content title is only the fallback.
                val displayText = if (hasSubtitle) subtitle else itemTitle
                text = displayText
            } else {
                visibility = View.GONE
            }
        }
        setTitleVisibility(wg)

        wg.headerIconView().apply {
            // The large icon appears in the header only when there is no main icon.
            if (tlz.icon() == null && largeIcon != null) {
                visibility = View.VISIBLE
                setImageDrawable(largeIcon)
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun bindIcons(wg: NotificationAdapter.ExpandedHolder, tlz: ViewModel) {
        val icon = tlz.icon()
        val smallIcon = tlz.smallIcon()
        val text = tlz.text()

        wg.largeIconView().apply {
            if (icon != null) {
                visibility = View.VISIBLE
                setImageDrawable(icon)
            } else {
                visibility = View.GONE
            }
        }
        wg.titleView().visibility = View.GONE
        
        wg.textView().apply {
            if (text.isNotEmpty()) {
                visibility = View.VISIBLE
                // Text is measured through a future with this view's own metrics params, which
                // setTextFuture requires to match the view.
                setTextFuture(PrecomputedTextCompat.getTextFuture(text, textMetricsParamsCompat, null))
            } else {
                visibility = View.GONE
            }
        }
        
        wg.pictureView().apply {
            if (smallIcon != null) {
                visibility = View.VISIBLE
                setImageDrawable(smallIcon)
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun bindActions(
        wg: LauncherCore,
        o: NotificationAdapter.ExpandedHolder,
        tlz: ViewModel,
        z: Boolean
    ) {
        val actions = tlz.actions()
        val channel = tlz.channelInfo()
        // With a channel and z set, actions[0] is left out of the chips. Example: 3 actions,
        // offset 1 and 2 replies give 4 chips: indices 0–1 show actions[1] and actions[2], and
        // indices 2–3 show replies[0] and replies[1].
        val offset = if (channel != null && z) 1 else 0
        val group = o.actionsGroup()
        val actionsCount = actions.size - offset
        val replies = channel?.replies()
        val repliesCount = replies?.size ?: 0
        val chipContext = o.itemView.context
        
        // Chips are reused between binds, so every field is set again below. A former action chip
        // reused for a reply must lose its icon and get the reply stroke.
        group.ensureChildCount(actionsCount + repliesCount) {
            Chip(chipContext).apply {
                typeface = wg.appearance().fonts().select(true, true)
            }
        }

        val childCount = group.childCount

        for (i in 0 until childCount) {
            if (i < actionsCount) {
                val action = actions[i + offset]
                val chip = group[i] as Chip
                chip.apply {
                    text = action.title()
                    tag = action
                    chipIcon = action.icon()
                    chipStrokeWidth = 0.0f
                    setTextColor(tlz.textColor())
                    setChipBackgroundColor(tlz.backgroundColor())
                    setOnClickListener {
                        onChipClicked(wg, tlz, action, it)
                    }
                }
            } else {
                val strokeColor = ColorStateList.valueOf(group.context.themeColor(R.attr.backgroundColor))
                val strokeWidth = context.dimension(R.dimen.notification_reply_chip_stroke_width)
                // Indices past actionsCount exist only when repliesCount > 0, so replies is not
                // null here.
                val sequence = replies!![i - actionsCount]
                val chip = group[i] as Chip
                chip.apply {
                    text = sequence
                    tag = sequence
                    chipIcon = null
                    chipStrokeWidth = strokeWidth
                    setTextColor(group.context.themeColor(R.attr.onBackgroundSecondaryColor))
                    setChipBackgroundColor(strokeColor)
                    setOnClickListener {
                        // The text is read from the chip when it is clicked, not when it is bound.
                        wg.replyHandler().sendReply(channel, chip.text)
                    }
                }
            }
        }
    }

    fun setTitleVisibility(o: NotificationAdapter.BaseHolder) {
        val itemTitle = getRemoteInputLabel()
        val hasText = !itemTitle.isNullOrEmpty()
        val newVisibility = if (hasText) View.VISIBLE else View.GONE
        
        // The divider follows the time label, so no divider is left behind without a time.
        o.timeDividerView().visibility = newVisibility
        o.timeView().apply {
            if (hasText) {
                visibility = View.VISIBLE
                text = itemTitle
            } else {
                visibility = View.GONE
            }
        }
    }

    private fun updateThemeIfNeeded(context: Context, tlz: ViewModel) {
        // Colors are rebuilt only when the dark-mode setting cached in the state differs from the
        // view's current mode.
        if (tlz.darkTheme() != ThemeMode.isDark(context)) {
            setIconSize(context, tlz)
        }
    }

    private fun setIconSize(context: Context, tlz: ViewModel) {
        val isDrawable = ThemeMode.isDark(context)
        tlz.setDarkTheme(isDrawable)
        tlz.setTextColor(iconColor(isDrawable))
        tlz.setBackgroundColor(
            if (isDrawable) {
                ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.background_secondary_dark))
            } else {
                tlz.defaultBackgroundColor()
            }
        )
        tlz.setLargeIcon(
            DrawableUtils.tint(
                tlz.largeIcon(),
                tlz.textColor()
            )
        )
    }

    fun iconColor(isDrawable: Boolean): Int = if (isDrawable) {
        ContextCompat.getColor(context, R.color.on_background_dark)
    } else if (accentColor() != 0) {
        accentColor()
    } else {
        ContextCompat.getColor(context, R.color.notification_icon_default_color)
    }

    fun getOrCreateState(): ViewModel {
        return replyState.get() ?: ViewModel(this).let { 
            // Only the first stored state is kept, because compareAndSet never replaces a state
            // that is already set; a caller that loses the race gets the stored one.
            if (replyState.compareAndSet(null, it)) it else replyState.get()
        }
    }

    fun withSmartActions(): NotificationItem? {
        val tlz = getOrCreateState()
        // The flag makes extraction run at most once per state; later calls return null.
        if (tlz.actionsRequested().getAndSet(true)) {
            return null
        }
        val list = SmartActionExtractor.extract(tlz.text(), getWhen(), context)
        if (list.isEmpty()) {
            return null
        }
        // The copy shares this notification and replaces only its siblings with the extracted
        // actions.
        return NotificationItem(this, siblings = list)
    }

    fun dismiss(wg: LauncherCore, force: Boolean): Boolean {
        // force bypasses the non-dismissible check. open uses it to cancel auto-cancel
        // notifications.
        if (!dismissible && !force) {
            return false
        }
        return wg.notifications().cancel(this)
    }

    fun open(wg: LauncherCore, view: View): Boolean {
        // The content intent is preferred, and the full-screen intent is the fallback.
        val intent = notification.contentIntent ?: notification.fullScreenIntent
        val sent = LauncherUtils.sendPendingIntent(context, view, intent, null)
        if (sent) {
            if (isAutoCancel()) {
                dismiss(wg, true)
            }
        } else {
            ErrorReporter.showActivityNotFound(context)
            return false
        }
        return true
    }

    fun openNotificationSettings(view: View? = null, appLevel: Boolean = true) {
        val channelId = channelInfo.id()
        val action = if (appLevel) "android.settings.APP_NOTIFICATION_SETTINGS" else "android.settings.CHANNEL_NOTIFICATION_SETTINGS"
        val intent = Intent(action)
        if (appLevel) {
            val bundle = Bundle()
            // At app level the channel id goes both directly into the intent and into the fragment
            // args bundle.
            intent.putExtra(":settings:fragment_args_key", channelId)
            bundle.putString(":settings:fragment_args_key", channelId)
            intent.putExtra(":settings:show_fragment_args", bundle)
        } else {
            intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
        }
        val settingsIntent = intent.putExtra("android.provider.extra.APP_PACKAGE", launcher.packageName())
        val context = this.context
        settingsIntent.applyLaunchFlags()
        settingsIntent.sourceBounds = view?.boundsOnScreen()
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
    fun getSiblings(): Collection<NotificationAction> = siblings
    fun notificationWrapper(): NotificationOwner = launcher
    fun getCategory(): String? = category
    fun getTemplate(): String? = template
    fun getExtras(): Bundle = extras
    fun getNotification(): Notification = notification
    fun getStatusBarNotification(): StatusBarNotification = statusBarNotification
    fun getViewModel(): NotificationContent = viewModel

    /**
     * With no time label there is nothing to refresh, so this is false.
     */
    fun shouldRefresh(now: Long): Boolean = viewModel.timeLabel()?.isReady(now) ?: false

    fun hasReplyText(): Boolean = isSameCategoryReply
    fun isShortcut(): Boolean = layoutType == 3
    fun isSelectable(): Boolean = layoutType > 0
    fun isEnabled(): Boolean = SdkVersions.isAtLeastM && notification.getLargeIcon() != null
    fun isGroupSummaryStack(): Boolean = layoutType > 1
    private fun isNewer(): Boolean = true

    fun setTime(time: Long?) {}
    fun setSpanX(spanX: Int?) { removalReason = spanX }
    fun getSpanX(): Int? = removalReason

    /**
     * The hash comes from the key alone, matching equals, which compares keys only.
     */
    override fun hashCode(): Int = itemKey

    override fun toString(): String {
        return "${viewModel.title()}: ${viewModel.subtitle()} - ${viewModel.text()}"
    }

    companion object {
        private val quietCategories = setOf("promo", "sys", "progress", "err", "service")
        
        private val styleClassNames: Set<String>
        
        private val conversationCategories: Set<String>

        init {
            setOf("email", "call", "social", "event", "reminder")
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
            setOf(4, 5, 6, 13, 14, 15, 18)
        }
    }
}
