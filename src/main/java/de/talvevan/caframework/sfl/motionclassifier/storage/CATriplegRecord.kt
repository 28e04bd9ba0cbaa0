package de.talvevan.caframework.sfl.motionclassifier.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored tripleg with the predicted count and confidence value for each mode of transport.
 */
@Entity(tableName = "tripleg")
data class CATriplegRecord(@PrimaryKey(autoGenerate = true) var id: Long = 0,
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
                           @ColumnInfo(name = "timestamp") var startTime: Long = System.currentTimeMillis(),
                           var endTime: Long = 0,
                           var localTag: String? = null,
                           var isCompleted: Boolean = false) {
    /**
     * The hashed tag once the tripleg is completed, null before; the completed-tripleg queries
     * match on it.
     */
    var finalTag: String? = null
}
