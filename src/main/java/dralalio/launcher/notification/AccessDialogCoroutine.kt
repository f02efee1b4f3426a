/*
 * Suspends on the asynchronous icon load of the ItemInfo held in the shared reference.
 */
package dralalio.launcher.notification

import app.launcher.ItemInfo
import kotlin.jvm.internal.Ref

internal class AccessDialogCoroutine(
    private val holder: Ref.ObjectRef<Any>,
) {
    suspend fun run(): Any? = (holder.element as ItemInfo).loadIconAsync()
}
