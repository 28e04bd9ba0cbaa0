/*
 * When resumed, stores the result, marks the label and re-enters performPushVerification on the
 * handler with this object; the other mutable fields stay on this object between those re-entries.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.talvevan.caframework.gpl.connectionmanager

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

// ContinuationImpl is internal to the Kotlin standard library, hence the suppression above.
internal class PushVerificationContinuation(
    private val handler: CAConnectionManagerGCMHandler,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {
    var label: Int = 0
    var result: Any? = null
    var gcmHandler: CAConnectionManagerGCMHandler? = null
    var prefs: CAConnectionManagerGCMHandler.Prefs? = null
    var pushToken: String? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORing with Int.MIN_VALUE sets only the sign bit, so a label of 1 becomes -2147483647 and
        // the low bits keep their value.
        label = label or Int.MIN_VALUE
        return (handler::performPushVerification as (Continuation<Any?>) -> Any?)(this)
    }
}
