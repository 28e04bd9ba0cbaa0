/*
 * Holds one classification result: mode labels, probability values and a timestamp.
 */
package de.talvevan.caframework.gpl.sensormanager

data class ClassificationRegistryItem internal constructor(
    val mode: List<String>,
    val probability: List<Double>,
    val timestamp: Long,
)
