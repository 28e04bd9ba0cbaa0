package net.belteria.cibo

//This class represents a cache for the current trip and the state of operations.
internal object Cache {
    var _currentTrip: CurrentTrip? = null
    var currentTrip: CurrentTrip?
        get() = _currentTrip
        set(value) {
            _currentTrip = value
            // Any assignment, null included, marks the trip as set, so null means cleared rather
            // than unknown.
            isCurrentTripSet = true
        }
    var isCheckInRunning: Boolean = false
    var isCheckOutRunning: Boolean = false
    var isCurrentTripSet: Boolean = false
}
