package net.belteria.tracking.stopInfo

/**
 * Options of the stop info provider.
 *
 * infoNameProvider gives the name (from parentId and parentName) under which nearby stops are listed: of
 * the stops with one name only the nearest is reported.
 */
data class StopInfoProviderConfiguration(
    val loadFromUrl: Boolean = false,
    val allowGpsSnapOnStopsWithBeacon: Boolean = true,
    val infoNameProvider: (parentId: String, parentName: String) -> String = { _, parentName -> parentName },
)
