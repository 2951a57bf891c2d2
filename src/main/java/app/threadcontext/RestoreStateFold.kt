/*
 * Fold step that applies each ThreadContextElement to the current thread and appends it, with the
 * old value it returned, to the ThreadState.
 */
package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object RestoreStateFold {
    fun fold(state: ThreadState, element: CoroutineContext.Element): ThreadState {
        if (element !is ThreadContextElement<*>) return state
        state.append(element as ThreadContextElement<Any?>, element.updateThreadContext(state.context))
        return state
    }
}
