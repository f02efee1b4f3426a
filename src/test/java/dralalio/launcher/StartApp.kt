/*
 * Resolves this app's HOME activity through the package manager and starts it under Robolectric
 * with native graphics. It then lets the main looper run for three seconds of virtual time and
 * captures the screen twice: the decor view tree as indented text, and the drawn pixels as a PNG.
 * The only assertion is that the activity has not finished itself, so the run mostly exists to
 * leave the two files behind.
 */
package dralalio.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Start command (`mvn -B test -Dtest=StartApp`): opens the manifest's HOME activity as Android would and writes
 *  what the home screen shows to target/home-screen.txt (view tree) and target/home-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits resolution to this app, so another HOME activity in the environment
        // cannot be picked. If nothing matches, the !! on the next line throws.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // setup drives the activity through create, start and resume with the same explicit
        // component intent a launch would carry.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
        // Advances the clock by three seconds so that work the activity posted with delays up to
        // then runs before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val root = activity.window.decorView
        File("target").mkdirs()
        File("target/home-screen.txt").writeText(StringBuilder().also { dump(root, "", it) }.toString())
        // Uses the decor view's size from the layout done during setup. A zero width or height
        // makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertFalse(activity.isFinishing)
    }

    private fun dump(v: View, indent: String, out: StringBuilder) {
        // Ids that are not resource entries make getResourceEntryName throw, and those fall back
        // to the numeric id.
        val id = if (v.id == View.NO_ID) "" else " #" + runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.id.toString())
        // GONE and any other value print as G.
        val vis = when (v.visibility) { View.VISIBLE -> "V"; View.INVISIBLE -> "I"; else -> "G" }
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // One line per view, for example a TextView with a resolved id, visible at 0,63 and 1080
        // by 120 with its text in quotes.
        out.append("$indent${v.javaClass.name}$id $vis [${at[0]},${at[1]} ${v.width}x${v.height}]$text\n")
        // Children are listed depth first, each level indented two more spaces.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ", out)
    }
}
