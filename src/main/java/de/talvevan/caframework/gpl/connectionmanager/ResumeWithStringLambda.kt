/*
 * Function that resumes a waiting coroutine successfully with the given push token, which may be
 * null.
 */
package de.talvevan.caframework.gpl.connectionmanager

import kotlin.Result
import kotlinx.coroutines.CancellableContinuation

internal class ResumeWithStringLambda(
    private val continuation: CancellableContinuation<String?>
) : kotlin.jvm.functions.Function1<String?, Unit> {
    override fun invoke(pushToken: String?) {
        continuation.resumeWith(Result.success(pushToken))
    }
}
