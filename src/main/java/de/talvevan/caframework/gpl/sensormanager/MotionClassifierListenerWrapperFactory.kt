/*
 * Builds a MotionClassifierListenerWrapper around the given listener, returning a new wrapper on
 * each call.
 */
package de.talvevan.caframework.gpl.sensormanager

open class MotionClassifierListenerWrapperFactory {
    fun createClassifierWrapper(listener: MotionClassifierListener): MotionClassifierListenerWrapper {
        val wrapper = MotionClassifierListenerWrapper()
        wrapper.listener = listener

        return wrapper
    }
}
