/*
 * Callback that receives the combined state after each controller update.
 */
package de.talvevan.caframework.motionClassifierController

interface CAMotionClassifierControllerDelegate {
    fun didUpdateClassification(state : CAMotionClassificationState)
}
