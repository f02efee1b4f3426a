/*
 * Holds values copied from one notification and its ranking, plus a plain holder for one action a
 * row can offer. ChannelInfo is filled once by its secondary constructor and afterwards only read
 * through its getters. NotificationAction pairs a key, an optional intent, a title and an optional
 * icon.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.graphics.drawable.Drawable
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.StatusBarNotification

/** The ranking values of one notification, copied because the listener reuses its Ranking. */
data class ChannelInfo(
    private val importance: Int,
    private val channelId: String?,
    private val canShowBadge: Boolean,
    private val ambient: Boolean,
    private val smartActions: List<Notification.Action>,
    private val smartReplies: List<CharSequence>,
    private val messages: List<Any?>,
    private val participants: List<Any?>
) {
    /**
     * Null smart action and smart reply lists become empty lists, and missing message or people
     * extras become empty lists too, so no list field holds null.
     */
    constructor(sbn: StatusBarNotification, ranking: Ranking) : this(
        ranking.importance, ranking.channel?.id, ranking.canShowBadge(), ranking.isAmbient,
        ranking.smartActions.orEmpty(), ranking.smartReplies.orEmpty(),
        sbn.notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES)?.toList().orEmpty(),
        sbn.notification.extras.getParcelableArrayList<android.os.Parcelable>(Notification.EXTRA_PEOPLE_LIST).orEmpty()
    )

    fun importance() = importance
    fun id() = channelId
    fun canShowBadge() = canShowBadge
    /**
     * Reports the ranking's ambient flag.
     */
    fun isSilent() = ambient
    /** The system's suggested actions, null when there are none. */
    fun actions(): List<Notification.Action>? = smartActions.takeIf { it.isNotEmpty() }
    fun replies() = smartReplies
    fun messages() = messages
    fun participants() = participants
}

/**
 * Keys such as "extracted:0" come from SmartActionExtractor, which passes a null icon.
 */
class NotificationAction(
    private val key: String,
    private val intent: PendingIntent?,
    private val title: CharSequence,
    private val icon: Drawable?
) {
    fun key() = key
    fun intent() = intent
    fun title() = title
    fun icon() = icon
}
