package net.belteria.tracking

import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

/**
 * Options of a controller.
 */
data class Configuration(
    val stopInfoProviderConfiguration: StopInfoProviderConfiguration = StopInfoProviderConfiguration(),
)
