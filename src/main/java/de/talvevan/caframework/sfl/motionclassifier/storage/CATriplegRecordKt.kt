/*
 * Converts stored tripleg rows into CATripleg objects with their coordinates, and keeps a record's
 * completion flag and finalTag in step.
 */
@file:JvmName("CATriplegRecordKt")

package de.talvevan.caframework.sfl.motionclassifier.storage

import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATripleg
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATriplegCoordinate

internal fun CATriplegRecord.toTripleg(locations: List<CATriplegCoordinate>) : CATripleg {
    val triplegLocations = locations.toMutableList()
    // Counts and confidences fill arrays in one shared index order (ferry, bike, bus, car, train,
    // tram, onFoot, subway, scooter), unlike the record's field order.
    val tripleg = CATripleg(
        id = this.id,
        probabilities = doubleArrayOf(
            cferry,
            cbike,
            cbus,
            ccar,
            ctrain,
            ctram,
            conFoot,
            csubway,
            cscooter
        ),
        modeCounter = intArrayOf(
            ferry,
            bike,
            bus,
            car,
            train,
            tram,
            onFoot,
            subway,
            scooter
        ),
        locations = triplegLocations,
        startTime = startTime,
        endTime = endTime
    )
    // Locations are set again from a fresh copy of the given list, so the tripleg never shares the
    // caller's list.
    tripleg.locations = locations.toMutableList()
    return tripleg
}

/**
 * Completing a record also sets its finalTag to its localTag, so the completed-tripleg queries find
 * it.
 */
internal var CATriplegRecord.completed: Boolean
    get() = isCompleted
    set(value) {
        isCompleted = value
        // Setting false clears finalTag again.
        finalTag = if (value) localTag else null
    }
