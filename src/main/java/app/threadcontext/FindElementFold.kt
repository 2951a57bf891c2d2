/*
 * Fold step that keeps the first ThreadContextElement met in a context and ignores every later
 * element once one is found.
 */
package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object FindElementFold {
    fun fold(
        found: ThreadContextElement<*>?, element: CoroutineContext.Element
    ): ThreadContextElement<*>? {
        if (found != null) return found
        return element as? ThreadContextElement<*>
    }
}
