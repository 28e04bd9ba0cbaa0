package de.talvevan.caframework.sfl.crowd

import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.OnInitializationDoneListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class InitializationDoneCallback(private val continuation: Continuation<CAStatus>) : OnInitializationDoneListener {
    override fun onInitializationDone(registrationStatus: CAStatus) {
        continuation.resume(registrationStatus)
    }
}
