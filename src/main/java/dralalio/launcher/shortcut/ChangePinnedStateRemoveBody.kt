/*
 * Removes the ranked items for the outer coroutine's shortcut item type and context, passing its
 * pinned flag.
 */
package dralalio.launcher.shortcut

internal class ChangePinnedStateRemoveBody(
    private val outer: ChangePinnedStateCoroutine
) {
    operator fun invoke() {
        outer.manager.removalHelper.removeRankedItems(
            outer.shortcut.itemType,
            outer.shortcut.context,
            outer.pinned
        )
    }
}
