/*
 * Supplies the media card's pieces. ArtworkTheme picks two colour resources by dark or light
 * theme. TintedDrawable layers a base drawable, tinted by blending the two colours (mix 0 gives
 * the secondary, 1 the primary), over a solid secondary background. MediaItemHolder inflates the
 * media layout, forwards taps on play, previous and next to its bound ItemAdapter, and keeps at
 * most one job, cancelling the old one whenever a new one is attached.
 */
package app.launcher

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import common.ThemeMode
import dralalio.launcher.R
import dralalio.launcher.core.Launcher
import kotlinx.coroutines.Job

enum class ItemKind { MUSIC_PLAYER, NOTIFICATIONS }

/** The colours media artwork placeholders are drawn in. */
data class ArtworkTheme(val primaryColor: Int, val secondaryColor: Int) {
    companion object {
        /**
         * Dark mode uses the dark on-background and secondary-background colours; any other mode
         * uses the default notification icon colour and the light artwork background.
         */
        fun of(context: Context) = if (ThemeMode.isDark(context))
            ArtworkTheme(ContextCompat.getColor(context, R.color.on_background_dark), ContextCompat.getColor(context, R.color.background_secondary_dark))
        else ArtworkTheme(ContextCompat.getColor(context, R.color.notification_icon_default_color), ContextCompat.getColor(context, R.color.artwork_background_light))
    }
}

/** [base] in a [mix] of [secondary] and [primary], on a [secondary] background. */
class TintedDrawable(base: Drawable, primary: Int, secondary: Int, mix: Float) : LayerDrawable(
    arrayOf(ColorDrawable(secondary), base.mutate().apply { setTint(ColorUtils.blendARGB(secondary, primary, mix)) }))

/** The media card: track texts, artwork and the transport buttons, whose clicks go to the item. */
class MediaItemHolder(launcher: Launcher, parent: ViewGroup) :
    ItemHolder(launcher, null, LayoutInflater.from(parent.context).inflate(R.layout.item_media_control, parent, false)) {
    val titleView: TextView = view.findViewById(R.id.title)
    val subtitleView: TextView = view.findViewById(R.id.subtitle)
    val playButton: ImageView = view.findViewById(R.id.action_play)
    private val artwork: ImageView = view.findViewById(R.id.artwork)
    // The non-null assertion throws while the holder is built if either drawable resource cannot
    // be loaded.
    val playDrawable: Drawable = ContextCompat.getDrawable(view.context, R.drawable.ic_play_24dp)!!
    val pauseDrawable: Drawable = ContextCompat.getDrawable(view.context, R.drawable.ic_pause_24dp)!!
    private var job: Job? = null

    init {
        // A holder not bound to an adapter, or bound to one that is not an ItemAdapter, ignores
        // the tap; otherwise the tapped view tells the adapter which button was pressed.
        val click = View.OnClickListener { (bindingAdapter as? ItemAdapter)?.onItemClick(this, it) }
        // The three transport buttons share one listener.
        listOf(R.id.action_play, R.id.action_skip_prev, R.id.action_skip_next).forEach { view.findViewById<View>(it).setOnClickListener(click) }
    }

    fun setArtwork(drawable: Drawable) = artwork.setImageDrawable(drawable)

    // Cancels the previous job before replacing it, so passing null only cancels.
    fun attachJob(job: Job?) {
        this.job?.cancel()
        this.job = job
    }
}
