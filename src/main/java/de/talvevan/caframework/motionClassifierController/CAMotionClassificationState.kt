/*
 * Two motion states that the controller combines across sessions.
 */
package de.talvevan.caframework.motionClassifierController

enum class CAMotionClassificationState {
    ACTIVE,
    INACTIVE
}
