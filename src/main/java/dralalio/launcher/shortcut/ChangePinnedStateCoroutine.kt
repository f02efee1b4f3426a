package dralalio.launcher.shortcut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChangePinnedStateCoroutine(
    val manager: ShortcutManager,
    val shortcut: PinnedShortcut,
    val pinned: Boolean
) {
    suspend operator fun invoke() {
        // As in PinSesameShortcutCoroutine, the list is committed on the caller's context; the
        // removal helper then runs there too.
        withContext(Dispatchers.IO) {
            ChangePinnedStateSaveBody(this@ChangePinnedStateCoroutine).invoke()
        }.commit()
        ChangePinnedStateRemoveBody(this).invoke()
    }
}
