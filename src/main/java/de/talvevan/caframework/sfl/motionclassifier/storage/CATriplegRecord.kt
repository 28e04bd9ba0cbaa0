package de.talvevan.caframework.sfl.motionclassifier.storage

/**
 * A stored tripleg with the predicted count and confidence value for each mode of transport.
 */
data class CATriplegRecord(var id: Long = 0,
                           var ferry: Int = 0,
                           var bike: Int = 0,
                           var bus: Int = 0,
                           var car: Int = 0,
                           var train: Int = 0,
                           var tram: Int = 0,
                           var subway: Int = 0,
                           var scooter: Int = 0,
                           var onFoot: Int = 0,
                           var cferry: Double = 0.0,
                           var cbike: Double = 0.0,
                           var cbus: Double = 0.0,
                           var ccar: Double = 0.0,
                           var ctrain: Double = 0.0,
                           var ctram: Double = 0.0,
                           var csubway: Double = 0.0,
                           var conFoot: Double = 0.0,
                           var cscooter: Double = 0.0,
                           var startTime: Long = System.currentTimeMillis(),
                           var endTime: Long = 0,
                           var localTag: String? = null,
                           var isCompleted: Boolean = false)
