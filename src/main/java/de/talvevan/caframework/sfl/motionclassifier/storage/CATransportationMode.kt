package de.talvevan.caframework.sfl.motionclassifier.storage

// defines the corresponding classes
// "ferry", "bike", "bus", "car", "train", "tram", "onFoot", "subway", "scooter"
enum class CATransportationMode (val mode: Int) {
        /**
         * Mode values are probability indices. Declaration order must match them, because mode
         * pairs values by position.
         */
        FERRY(0),
        BIKE(1),
        BUS(2),
        CAR(3),
        TRAIN(4),
        TRAM(5),
        ONFOOT(6),
        SUBWAY(7),
        SCOOTER(8);
        companion object {
                /**
                 * Throws NoSuchElementException for values outside 0..8.
                 */
                fun from(findValue: Int): CATransportationMode = values().first { it.mode == findValue } ?: ONFOOT
        }
}
