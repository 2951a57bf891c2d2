/*
 * Records each applied thread context element with the old value its update returned, in fixed
 * arrays sized by count.
 */
package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal class ThreadState(val context: CoroutineContext, count: Int) {
    private var index: Int = 0
    private val values = arrayOfNulls<Any>(count)
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(count)

    fun append(element: ThreadContextElement<Any?>, value: Any?) {
        values[index] = value
        elements[index++] = element
    }

    fun restore(context: CoroutineContext) {
        // Reverse order undoes the last-applied element first, mirroring how the updates were
        // stacked.
        for (index in elements.indices.reversed()) elements[index]!!.restoreThreadContext(context, values[index])
    }
}
