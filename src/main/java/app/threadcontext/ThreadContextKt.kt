@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE")

package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.internal.Symbol

private val countFold: (Any?, CoroutineContext.Element) -> Any? = CountElementsFold::fold

/**
 * Restores context of the current thread, if context has thread elements,
 * e.g. [ThreadLocal]
 * @param context the context.
 * @param oldState the state prior, see [updateThreadContext].
 */
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === noThreadElements) return
    // A ThreadState means two or more elements were updated. Any other state belongs to the single
    // element, which findFold finds again.
    if (oldState is ThreadState) {
        oldState.restore(context)
    } else {
        (context.fold(null, findFold) as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
    }
}

/**
 * @param context the context.
 * @return the number of thread context elements, or the element itself when there is exactly one
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
fun countElements(context: CoroutineContext): Any = context.fold(0, countFold)!!

private val findFold: (ThreadContextElement<*>?, CoroutineContext.Element) -> ThreadContextElement<*>? =
    FindElementFold::fold

/**
 * Updates context of the current thread, if context has thread elements,
 * e.g. [ThreadLocal]
 * @param context the context.
 * @param oldState the result of [countElements], or null to compute it
 * @return the old context state
 */
fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    // countElements yields 0, the only element itself, or a count of two or more.
    val state = oldState ?: countElements(context)
    // No elements: return the marker so restore does nothing.
    if (state === 0) return noThreadElements
    if (state !is Int) return (state as ThreadContextElement<Any?>).updateThreadContext(context)

    // Two or more elements: each one's old value is stored in fold order.
    return context.fold(ThreadState(context, state), restoreFold)
}

private val restoreFold: (ThreadState, CoroutineContext.Element) -> ThreadState =
    RestoreStateFold::fold

/**
 * Marker returned when the context has no thread context elements
 */
val noThreadElements = Symbol("NO_THREAD_ELEMENTS")
