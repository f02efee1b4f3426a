/*
 * Builds settings lists. Each BasePreference supplies a title, an enabled flag and an optional
 * widget layout. PreferenceListAdapter uses that layout id as the view type, so recycled rows are
 * reused only among preferences with the same widget. It inflates the shared row layout and places
 * the widget inside its frame, then lets the preference fill the holder and receive taps on the
 * whole row.
 */
package app.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/** One settings row: a title plus an optional widget from [layoutResId]. */
abstract class BasePreference(val key: String) {
    var title: CharSequence = ""
    var isPreferenceEnabled = true

    /**
     * Zero means no widget, and the adapter inflates none.
     */
    open val layoutResId: Int get() = 0

    open fun bindViewHolder(holder: PreferenceListAdapter.PreferenceHolder) {
        holder.title.text = title
        // The whole row is enabled or disabled, not just the title.
        holder.parentView.isEnabled = isPreferenceEnabled
    }

    open fun onClick(holder: PreferenceListAdapter.PreferenceHolder) {}
}

object PreferenceLayouts {
    val CHECKBOX_TEXT = R.layout.pref_widget_checkbox
    val SUMMARY_TEXT = R.layout.pref_summary_text
    val SWITCH = R.layout.pref_widget_switch
}

object ThemeAttrs {
    val BACKGROUND = R.attr.prefSummaryBackground
}

object ColorIds {
    val DEFAULT = R.color.pref_summary_background
}

class PreferenceListAdapter(private val preferences: List<BasePreference>) :
    RecyclerView.Adapter<PreferenceListAdapter.PreferenceHolder>() {

    /** [parentView] is the whole row, [widget] the view inflated from the preference's layoutResId. */
    class PreferenceHolder(row: View) : RecyclerView.ViewHolder(row) {
        val parentView = row as ViewGroup
        val title: TextView = row.findViewById(android.R.id.title)
        var widget: View? = null
    }

    override fun getItemCount() = preferences.size

    /**
     * The layout id doubles as the view type; zero marks a row without a widget.
     */
    override fun getItemViewType(position: Int) = preferences[position].layoutResId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreferenceHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder = PreferenceHolder(inflater.inflate(R.layout.pref_row, parent, false))
        if (viewType != 0) {
            val frame = holder.itemView.findViewById<ViewGroup>(R.id.pref_widget_frame)
            // Inflated against the frame without attaching, so it gets the frame's layout params,
            // then added explicitly and kept on the holder.
            holder.widget = inflater.inflate(viewType, frame, false).also { frame.addView(it) }
        }
        return holder
    }

    override fun onBindViewHolder(holder: PreferenceHolder, position: Int) {
        val preference = preferences[position]
        preference.bindViewHolder(holder)
        // The listener is replaced on every bind, so a recycled row calls the preference now at
        // its position.
        holder.itemView.setOnClickListener { preference.onClick(holder) }
    }
}
