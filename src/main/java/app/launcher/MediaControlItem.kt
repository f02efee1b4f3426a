/*
 * Shows one media session as a home screen card with its title, subtitle, play/pause button and
 * artwork, and sends taps to the session's transport controls with spring animations. The
 * MediaController callback and the ArtworkTheme observer update fields, then call notifyChange so
 * the screen adapter rebinds the item; bindItem reads those fields back. Artwork is picked in this
 * order: the metadata icon bitmap, then the notification's large icon loaded on the IO dispatcher,
 * then a tinted music-note fallback. init registers the callback and the observer, and release
 * unregisters both.
 */
package app.launcher

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.HomeContext
import dralalio.launcher.notification.NotificationFactory
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.util.MediaLauncher
import dralalio.launcher.util.RtlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaControlItem(context: HomeContext, args: NotificationFactory.MediaArgs) :
        BaseHomeItem(context, 6), HomeScreenItem, Observer<ArtworkTheme> {
    override val itemKind = ItemKind.MUSIC_PLAYER

    override val priority: Int = 0

    private val mediaController: MediaController = args.session
    private var mediaNotification: NotificationItem = args.notification
    private val transportControls = mediaController.transportControls

    /**
     * The minimum fling velocity is positive, so this value is negative. For example, 50 px/s
     * gives -250 px/s. animateSkip negates it for one direction.
     */
    private val skipFlingVelocity = -ViewConfiguration.get(context.context)
            .scaledMinimumFlingVelocity * 5f
    /**
     * This small negative velocity makes the button shrink briefly before it springs back to scale
     * 1.
     */
    private val tapVelocity = -ViewConfiguration.get(context.context)
            .scaledMinimumFlingVelocity * 0.05f
    private val playSpring = SpringForce(1.0f).apply {
        this.dampingRatio = 0.6f
        this.stiffness = 400f
    }
    private val skipSpring = SpringForce(0.0f).apply {
        this.dampingRatio = 0.75f
        this.stiffness = 200f
    }

    /**
     * Starts true, so the pause icon shows until a state arrives. Only true or false is ever
     * assigned here, and bindItem treats anything but true as paused.
     */
    private var isPlaying: Boolean? = true
    private var artwork: Drawable? = null
    /**
     * A cached tinted drawable. onChanged clears it so the next bind rebuilds it with the new
     * theme colors.
     */
    private var fallbackArtwork: Drawable? = null
    /**
     * Artwork from session metadata. When set, it wins over both the notification icon and the
     * fallback.
     */
    private var displayedArtwork: Drawable? = null
    /**
     * True while the notification has a large icon that has not been loaded into artwork yet.
     */
    private var artworkPending = false
    private var artworkJob: Job? = null
    private var currentDescription: MediaDescription? =
            mediaController.metadata?.description
    val playbackType = args.playbackType

    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            currentDescription = mediaController.metadata?.description
            // Recomputed on every metadata change. When the new description has no bitmap this
            // becomes null, so bindArtwork falls back to the other sources.
            displayedArtwork = buildArtwork(currentDescription)
            notifyChange(false)
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            state?.let { handlePlaybackState(it, true) }
        }
    }

    init {
        // Applied without a refresh because the first bindItem reads isPlaying directly.
        mediaController.playbackState?.let { handlePlaybackState(it, false) }
        currentDescription?.let {
            displayedArtwork = buildArtwork(it)
        }
        mediaController.registerCallback(controllerCallback)
        context.services.artworkLiveData.observeForever(this)
        artworkPending = mediaNotification.hasLargeIcon()
    }

    private fun buildArtwork(description: MediaDescription?): BitmapDrawable? {
        return description?.iconBitmap?.let {
            BitmapDrawable(context.resources, it)
        }
    }

    /**
     * For example, STATE_PAUSED or STATE_STOPPED gives false and STATE_PLAYING gives true. The
     * refresh is animated when post is true.
     */
    private fun handlePlaybackState(state: PlaybackState, post: Boolean) {
        val playbackState = state.state
        // Buffering keeps the current play/pause state.
        if (playbackState != PlaybackState.STATE_BUFFERING) {
            updatePlaying(playbackState == PlaybackState.STATE_PLAYING, post)
        }
    }

    /**
     * No refresh happens when the value is unchanged, so repeated state callbacks cost nothing.
     */
    private fun updatePlaying(playing: Boolean, notify: Boolean) {
        if (isPlaying != playing) {
            isPlaying = playing
            if (notify) {
                notifyChange(true)
            }
        }
    }

    private fun notifyChange(animate: Boolean) {
        screen.adapter.refreshItem(this, animate)
    }

    /**
     * Tries three targets in turn and stops at the first that reports success: the notification's
     * own open action, the session activity, and finally the package's launcher activity.
     */
    private fun launchMediaApp(view: View) {
        if (mediaNotification.open(home, view)) {
            return
        }
        val launched = MediaLauncher.launchSessionActivity(
                context, mediaController.sessionActivity, null, view)
        if (launched) {
            return
        }
        val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mediaController.packageName)
        MediaLauncher.launchIntent(context, intent, view)
    }

    private fun loadFallbackArtwork(): Drawable {
        fallbackArtwork?.let { return it }

        // Both !! assertions throw if the drawable is missing or the artwork LiveData has no value
        // yet.
        val base = context.getDrawable(R.drawable.ic_music_note_24dp)!!
        val artwork = home.services.artworkLiveData.value!!
        return TintedDrawable(base, artwork.primaryColor, artwork.secondaryColor, 0.5f)
                .also { fallbackArtwork = it }
    }

    private fun animateSkip(skipNext: Boolean, view: View) {
        // Without RTL, next gives reverse=true, so skipToNext runs and the start velocity is
        // positive (rightward). With RTL the roles swap, so the mirrored buttons still match their
        // direction.
        val reverse = skipNext xor RtlUtils.isRtl
        if (reverse) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }

        // The card gets only a start velocity and springs back to translation 0, which makes it
        // nudge sideways and settle.
        SpringAnimation(view, DynamicAnimation.TRANSLATION_X).apply {
            spring = skipSpring
            setStartVelocity(if (reverse) {
                -skipFlingVelocity
            } else {
                skipFlingVelocity
            })
        }.animateToFinalPosition(0f)
    }

    private fun bindArtwork(holder: MediaItemHolder) {
        displayedArtwork?.let {
            holder.setArtwork(it)
            return
        }

        // No icon is waiting to load, so the loaded icon or the fallback is used at once.
        if (!artworkPending) {
            holder.setArtwork(artwork ?: loadFallbackArtwork())
            return
        }

        // The notification's large icon is loaded off the main thread.
        artworkJob = home.launch {
            // Captured now, so a later updateNotification cannot change which notification this
            // load reads from.
            val notification = mediaNotification
            val artwork = withContext(Dispatchers.IO) {
                notification.loadLargeIcon()
            }
            // A cancelled job, whether from updateNotification or the holder, must not write
            // fields or touch a holder that may now show another item.
            if (!isActive) {
                return@launch
            }
            this@MediaControlItem.artwork = artwork
            artworkPending = false
            artworkJob = null
            // Metadata artwork may have arrived during the load, so it is checked again here.
            holder.setArtwork(displayedArtwork ?: artwork ?: loadFallbackArtwork())
        }
        // The holder receives the job, presumably so it can cancel it when rebound.
        holder.attachJob(artworkJob)
    }

    override fun onSizeChanged(width: Int, height: Int) {
        // A true result from dismiss consumes the size change.
        if (mediaNotification.dismiss(home, false)) {
            return
        }
        super.onSizeChanged(width, height)
    }

    fun updateNotification(notification: NotificationItem) {
        this.mediaNotification = notification
        // Metadata artwork masks the notification icon, so the notification's artwork state is
        // left alone.
        if (displayedArtwork != null) {
            return
        }
        if (artworkJob != null) {
            artworkJob?.cancel()
        }
        // The new notification decides whether an icon must be loaded. If it has none, any icon
        // loaded earlier is dropped and a rebind shows the fallback.
        artworkPending = mediaNotification.hasLargeIcon()
        if (artworkPending) {
            notifyChange(false)
        } else {
            this.artwork?.let {
                artwork = null
                notifyChange(false)
            }
        }
    }

    override fun bindItem(holder: ItemHolder) {
        // Throws IllegalArgumentException for any other holder type.
        require(holder is MediaItemHolder)
        holder.titleView.text = currentDescription?.title
        holder.subtitleView.text = currentDescription?.subtitle
        val playPause = if (isPlaying == true) {
            holder.pauseDrawable
        } else {
            holder.playDrawable
        }
        holder.playButton.setImageDrawable(playPause)
        bindArtwork(holder)
    }

    override fun onClick(holder: ItemHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // The choice is based on the last reported state, so a tap before the session
                // answers an earlier tap sends the same command again.
                if (isPlaying == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }
                SpringAnimation(view, DynamicAnimation.SCALE_X).apply {
                    spring = playSpring
                    setStartVelocity(tapVelocity)
                }.animateToFinalPosition(1f)
                SpringAnimation(view, DynamicAnimation.SCALE_Y).apply {
                    spring = playSpring
                    setStartVelocity(tapVelocity)
                }.animateToFinalPosition(1f)
            }
            // The whole card is animated, not just the tapped button.
            R.id.action_skip_prev -> animateSkip(false, holder.itemView)
            R.id.action_skip_next -> animateSkip(true, holder.itemView)
            else -> {
                // Any other view in the card, including the card itself, opens the media app.
                launchMediaApp(view)
            }
        }
    }

    override val visualState: Int
        get() = if (mediaNotification.isMediaStyle()) {
            3
        } else {
            0
        }

    /**
     * Must be called when the item is discarded, otherwise the controller and the LiveData keep
     * references to it.
     */
    fun release() {
        mediaController.unregisterCallback(controllerCallback)
        home.services.artworkLiveData.removeObserver(this)
    }

    /**
     * A new theme changes the fallback tint colors, so the cached drawable is dropped and the item
     * is rebound.
     */
    override fun onChanged(value: ArtworkTheme?) {
        fallbackArtwork = null
        notifyChange(false)
    }

    fun getSessionPackage(): String {
        return mediaController.packageName
    }

    override fun toString(): String {
        return "AALuxRyTfOAmfV0HaoVaam6CzuU"
    }

    companion object
}
