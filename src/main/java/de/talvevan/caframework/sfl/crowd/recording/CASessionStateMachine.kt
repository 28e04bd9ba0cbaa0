/*
 * Derives a recording session's phase from flags that callers set before calling validateState:
 * zone membership, schedule, future and stationary status. validateState builds a candidate state
 * in ordered steps where later checks override earlier ones. It then updates state and notifies
 * the delegate only when the candidate differs from previousState. Leaving the zone during the
 * schedule enters PENDING, which falls back to SCHEDULED after five minutes.
 */
package de.talvevan.caframework.sfl.crowd.recording

import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

class CASessionStateMachine {

    var state : CASessionState = CASessionState.SCHEDULED
    var previousState : CASessionState? = null
    var isStationary : Boolean = false
    /**
     * Null means the zone status is unknown; during the schedule an ACTIVE, PENDING or GEOFENCING
     * state is then kept unchanged.
     */
    var isInZone : Boolean? = null
    var isInFuture : Boolean = false
    var isInSchedule : Boolean = false
    var delegate : CASessionStateMachineDelegate? = null

    private var enteredPendingStateDate: Date? = null

    open fun validateState(date: Date = Date()) {
        var currentState = CASessionState.SCHEDULED

        if (isInZone == true && isInSchedule) {
            currentState = CASessionState.ACTIVE
            // Back in the zone: a later exit goes through PENDING again.
            enteredPendingStateDate = null
            if (isStationary) {
                currentState = CASessionState.GEOFENCING
            }
        }

        // Leaving the zone during the schedule first goes through PENDING.
        if (isInSchedule && isInZone == false) {
            if (enteredPendingStateDate != null && previousState == CASessionState.PENDING) {
                val elapsed = date.time - (enteredPendingStateDate?.time ?: 0)
                Timber.d("Pending state time interval:" + elapsed)
                currentState = CASessionState.PENDING
                // Example: a call six minutes after entering PENDING sees 360000 ms, above the
                // 300000 ms limit, so the state drops to SCHEDULED.
                if (elapsed > TimeUnit.MINUTES.toMillis(5)) {
                    currentState = CASessionState.SCHEDULED
                }
            } else if (enteredPendingStateDate == null) {
                currentState = CASessionState.PENDING
                enteredPendingStateDate = Date()
            }
        }

        // Overrides every earlier choice, so a session that is neither running nor upcoming ends.
        if (!isInFuture && !isInSchedule) {
            currentState = CASessionState.ENDED
        }

        if (isInSchedule) {
            if (previousState == CASessionState.ACTIVE || previousState == CASessionState.PENDING
                    || previousState == CASessionState.GEOFENCING) {
                if (isInZone == null) {
                    return
                }
            }
        }


        Timber.v("PreviousState: $previousState state: $currentState")
        if (previousState == null || previousState != currentState) {
            state = currentState
            delegate?.stateMachine(this, state)
            previousState = currentState
        }
    }

}
