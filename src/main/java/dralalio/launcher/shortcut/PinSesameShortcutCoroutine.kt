/*
 * Runs the pin-Sesame-shortcut body and commits the resulting ShortcutList.
 */
package dralalio.launcher.shortcut

import app.launcher.ActivityTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

internal class PinSesameShortcutCoroutine(
    val manager: ShortcutManager,
    val shortcut: SesameShortcut,
    val target: ActivityTarget,
    val action: ShortcutAction
) {
    suspend operator fun invoke() {
        // The body's database work runs on the IO dispatcher. commit runs after withContext
        // returns, on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            PinSesameShortcutBody(this@PinSesameShortcutCoroutine).invoke()
        }.commit()
    }
}
