package dralalio.launcher.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The full-screen dim behind a sheet; its alpha follows the slide. */
class DialogDismissView(context: Context, attrs: AttributeSet?) : View(context, attrs)
