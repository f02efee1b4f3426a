package dralalio.launcher.util

import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import android.view.View

/** Launch-animation options for starting an activity from a view. */
object ActivityOptionsHelper {
    /** Scales the launched activity up from [view]; null without a view. */
    fun fromView(view: View?): Bundle? =
        view?.let { ActivityOptions.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle() }

    fun defaultOptions(context: Context): Bundle? =
        ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
}
