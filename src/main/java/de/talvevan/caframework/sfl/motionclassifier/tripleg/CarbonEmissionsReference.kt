/*
 * Maps transportation modes to fixed emission factors in one shared table, with bike, on-foot and
 * scooter set to zero.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode

/**
 * Both the variable and the map are mutable, so values can change at runtime; any mode not listed
 * here returns null on lookup.
 */
var carbonEmissionReference =
    mutableMapOf(
        CATransportationMode.BIKE to 0.0,
        CATransportationMode.BUS to 83.0,
        CATransportationMode.CAR to 154.0,
        CATransportationMode.FERRY to 54.0,
        CATransportationMode.SUBWAY to 54.0,
        CATransportationMode.TRAIN to 54.0,
        CATransportationMode.TRAM to 54.0,
        CATransportationMode.ONFOOT to 0.0,
        CATransportationMode.SCOOTER to 0.0
    )
