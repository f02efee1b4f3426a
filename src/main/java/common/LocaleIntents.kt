package common

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** The Locale/Tasker plug-in protocol. */
object LocaleIntents {
    const val ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"
    const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"

    /** True when the intent's extras cannot be read (e.g. a foreign Parcelable); they are then dropped. */
    fun dropUnreadableExtras(intent: Intent): Boolean = try {
        intent.extras?.containsKey(EXTRA_BUNDLE)
        false
    } catch (e: RuntimeException) {
        intent.replaceExtras(null as Bundle?)
        true
    }
}

/** A plug-in setting chosen while editing: [blurb] is what the host shows, [bundle] what it fires back. */
class PluginResult(private val blurb: String, private val bundle: Bundle) {
    fun dispatch(activity: Activity) {
        activity.setResult(Activity.RESULT_OK, Intent()
            .putExtra(LocaleIntents.EXTRA_BUNDLE, bundle)
            .putExtra(LocaleIntents.EXTRA_BLURB, blurb))
    }
}
