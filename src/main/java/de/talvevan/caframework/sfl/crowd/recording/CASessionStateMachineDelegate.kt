package de.talvevan.caframework.sfl.crowd.recording

/**
 * Callback that validateState invokes with the newly chosen session state.
 */
interface CASessionStateMachineDelegate {
    fun stateMachine(machine : CASessionStateMachine, didChangeState : CASessionState)
}
