/*
 * When resumed, stores the result, marks the label and re-enters startUpdatingProcess on the
 * connection manager with this object; the manager field stays on this object between re-entries.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.talvevan.caframework.gpl.connectionmanager

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// ContinuationImpl is internal to the Kotlin standard library, hence the suppression above.
internal class StartUpdatingProcessContinuation(
    private val connectionManager: CAConnectionManagerImpl,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var label: Int = 0
    var result: Any? = null
    var manager: CAConnectionManagerImpl? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets only the sign bit of label, so 2 becomes -2147483646 with the low bits unchanged.
        label = label or Int.MIN_VALUE
        return (connectionManager::startUpdatingProcess as (Continuation<Any?>) -> Any?)(this)
    }
}
