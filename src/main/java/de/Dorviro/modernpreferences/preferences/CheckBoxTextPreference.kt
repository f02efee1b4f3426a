/*
 * Shows a check box preference whose checked state reveals or hides an extra summary text below
 * it. bindViewHolder inflates that text view once, keeps it in the check box's tag and styles it;
 * onClick flips the checked flag and reads the view back from the tag, so a holder must be bound
 * before it is clicked.
 */
package de.Dorviro.modernpreferences.preferences

import android.graphics.Typeface
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import app.launcher.BasePreference
import app.launcher.ColorIds
import app.launcher.PreferenceLayouts
import app.launcher.PreferenceListAdapter
import app.launcher.ThemeAttrs
import app.launcher.ThemeUtils

class CheckBoxTextPreference(key: String) : BasePreference(key) {
    private var summary: CharSequence? = null
    private var checked = false
    /**
     * A value of -1 means no resource is set, and bindViewHolder shows the summary text instead.
     */
    private var summaryResId = -1
    private var monospace = true

    private fun updateCheckBox(holderView: CheckBox) {
        holderView.isChecked = checked
    }

    private fun updateSummaryVisibility(summaryView: TextView) {
        // Animates the bounds change in the parent, so the summary slides in or out instead of
        // jumping.
        TransitionManager.beginDelayedTransition(summaryView.parent as ViewGroup, ChangeBounds())
        summaryView.visibility = if (checked) View.VISIBLE else View.GONE
    }

    override val layoutResId: Int
        get() = PreferenceLayouts.CHECKBOX_TEXT

    fun setSummary(summary: CharSequence?) {
        this.summary = summary
    }

    override fun bindViewHolder(holder: PreferenceListAdapter.PreferenceHolder) {
        super.bindViewHolder(holder)
        val checkBox = holder.widget as CheckBox
        val layoutInflater = LayoutInflater.from(checkBox.context)
        // The summary view is created once and kept in the check box's tag
        val summaryView = (checkBox.tag ?: layoutInflater.inflate(
            PreferenceLayouts.SUMMARY_TEXT, holder.parentView).findViewById<TextView>(android.R.id.message)) as TextView
        // Storing the view in the tag means a rebind of the same holder reuses it instead of
        // inflating a second summary.
        checkBox.tag = summaryView
        if (summaryResId != -1) summaryView.setText(summaryResId) else summaryView.text = summary
        summaryView.typeface = if (monospace) Typeface.MONOSPACE else Typeface.SANS_SERIF
        // Reads the theme's background color; if the attribute is absent, the color resolved for
        // the default id is used. The styled array is recycled right after.
        summaryView.context.obtainStyledAttributes(intArrayOf(ThemeAttrs.BACKGROUND)).let {
            summaryView.setBackgroundColor(it.getColor(0, ThemeUtils.resolveColor(summaryView.context,
                ColorIds.DEFAULT)))
            it.recycle()
        }
        summaryView.isEnabled = isPreferenceEnabled
        updateCheckBox(checkBox)
        updateSummaryVisibility(summaryView)
    }

    override fun onClick(holder: PreferenceListAdapter.PreferenceHolder) {
        // The flag lives in the preference, not the view, so a later rebind shows the same state.
        checked = !checked
        val checkBox = holder.widget as CheckBox
        updateCheckBox(checkBox)
        updateSummaryVisibility(checkBox.tag as TextView)
    }
}
