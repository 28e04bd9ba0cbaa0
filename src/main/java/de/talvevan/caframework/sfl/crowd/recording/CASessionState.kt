/*
 * Lists the session phases that CASessionStateMachine.validateState chooses between.
 */
package de.talvevan.caframework.sfl.crowd.recording

enum class CASessionState {
    SCHEDULED, ACTIVE, ENDED, PENDING, GEOFENCING
}
