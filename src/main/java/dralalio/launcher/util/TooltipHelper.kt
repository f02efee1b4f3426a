package dralalio.launcher.util

import android.content.Context
import android.view.View
import android.widget.Toast

/** Shows the view's description as a tooltip. */
object TooltipHelper {
    fun show(context: Context, view: View) {
        Toast.makeText(context, view.contentDescription, Toast.LENGTH_SHORT).show()
    }
}
