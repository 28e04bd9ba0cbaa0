/*
 * Remembers the last location sensing state reported for each of three module names and tells the
 * caller whether a new report is a change. Names other than these three are ignored and read as
 * INACTIVE.
 */
package de.talvevan.caframework.sensing.sensors

import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.sensing.LocationSensingState

internal class CALocationSensingStateHandler {
    private var classifierSensingStatus: LocationSensingState? = null
    private var messagingSensingStatus: LocationSensingState? = null
    private var crowdSensingStatus: LocationSensingState? = null

    /**
     * A module that is unknown or not yet reported yields INACTIVE.
     */
    internal fun getSensingStateForModule(module: LibraryInterface): LocationSensingState {
        return when (module.name) {
            "CLASSIFIER" -> classifierSensingStatus
            "messaging" -> messagingSensingStatus
            "crowdSensing" -> crowdSensingStatus
            else -> null
        } ?: LocationSensingState.INACTIVE
    }

    internal fun handle(
        state: LocationSensingState,
        module: LibraryInterface
    ): Pair<LocationSensingState, LibraryInterface>? {
        when (module.name) {
            "CLASSIFIER" -> {
                // Returning null on a repeat lets the caller skip redundant work. The stored value
                // starts as null, so a first INACTIVE still counts as a change and returns a pair.
                if (state == classifierSensingStatus) return null
                classifierSensingStatus = state
            }

            "messaging" -> {
                if (state == messagingSensingStatus) return null
                messagingSensingStatus = state
            }

            "crowdSensing" -> {
                if (state == crowdSensingStatus) return null
                crowdSensingStatus = state
            }

            else -> return null
        }

        return Pair(state, module)
    }
}
