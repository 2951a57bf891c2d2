/*
 * Fold step that counts ThreadContextElements: from 0 the first element is returned itself, a
 * second turns it into 2, and later ones add 1.
 */
package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object CountElementsFold {
    fun fold(countAll: Any?, element: CoroutineContext.Element): Any? {
        if (element !is ThreadContextElement<*>) return countAll
        val count = if (countAll is Int) countAll else 1
        return if (count == 0) element else count + 1
    }
}
