/*
 * Play services failure listener that logs the exception and resumes the waiting coroutine with
 * null, so a failure yields a null string instead of throwing.
 */
package de.talvevan.caframework.gpl.connectionmanager

import com.google.android.gms.tasks.OnFailureListener
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

internal class ResumeOnFailureListener(
    private val continuation: CancellableContinuation<String?>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Timber.e(exception)
        continuation.resumeWith(Result.success(null))
    }
}
