/*
 * Shares one VectorTransformation instance and a sample count constant, exposed to Java as
 * SensorDataBufferKt.
 */
@file:JvmName("SensorDataBufferKt")

package de.talvevan.caframework.sfl.motionclassifier.motionSensor

import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.VectorTransformation

val transform = VectorTransformation()
val nSamples = 5000
