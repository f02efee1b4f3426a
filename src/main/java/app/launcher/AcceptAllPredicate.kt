/*
 * A predicate on AppServices that accepts every value by returning true.
 */
package app.launcher

import dralalio.launcher.core.AppServices

object AcceptAllPredicate : (AppServices) -> Boolean {
    override fun invoke(param: AppServices): Boolean {
        return true
    }
}
