/*
 * Keeps the latest motion state per session and reports the combined state, ACTIVE when any
 * session is ACTIVE, to the delegate.
 */
package de.talvevan.caframework.motionClassifierController

import java.util.Collections
import java.util.LinkedHashMap

import timber.log.Timber

class CAMotionClassificationController {

    var delegate : CAMotionClassifierControllerDelegate? = null
    var lastClassificationState = CAMotionClassificationState.INACTIVE

    private val states = Collections.synchronizedMap(LinkedHashMap<String, CAMotionClassificationState>())

    fun update(sessionId: String, state : CAMotionClassificationState) {
        Timber.v("update: $sessionId state: $state")
        this.states[sessionId] = state

        var effectiveState = CAMotionClassificationState.INACTIVE
        if (this.states.values.contains(CAMotionClassificationState.ACTIVE)) {
            effectiveState = CAMotionClassificationState.ACTIVE
        }

        // Called on every update, even if unchanged, and before lastClassificationState is set, so
        // that field still holds the previous result during the callback.
        delegate?.apply {
            didUpdateClassification(effectiveState)
        }

        this.lastClassificationState = effectiveState
    }
}
