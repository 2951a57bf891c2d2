@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.threadcontext

import kotlinx.coroutines.internal.LockFreeLinkedListNode
import kotlinx.coroutines.internal.Removed
import kotlinx.coroutines.internal.Symbol

/**
 * asLockFreeNode unwraps a Removed marker. Any other value must already be a node, or the cast
 * throws ClassCastException.
 */
object LockFreeUtils {
    /**
     * Marker for a false condition in [LockFreeLinkedListNode] operations
     */
    val conditionFalse: Any = Symbol("CONDITION_FALSE")

    /**
     * Unwraps a [Removed] marker to the node it refers to.
     */
    fun asLockFreeNode(ref: Any?): LockFreeLinkedListNode =
        if (ref is Removed) ref.ref ?: ref as LockFreeLinkedListNode
        else ref as LockFreeLinkedListNode
}
