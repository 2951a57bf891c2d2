package app.threadcontext

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object FindElementFold {
    fun fold(
        element: ThreadContextElement<*>?, elem: CoroutineContext.Element
    ): ThreadContextElement<*>? {
        // Keeps the first ThreadContextElement met; later ones are skipped.
        if (element != null) return element
        return elem as? ThreadContextElement<*>
    }
}
