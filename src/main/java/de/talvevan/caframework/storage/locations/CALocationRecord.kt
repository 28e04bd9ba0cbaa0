package de.talvevan.caframework.storage.locations

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * This class represents a record of location data that can be stored in a database.
 *
 * @param creationTime The timestamp when the record was created.
 * @param key The key associated with the location data.
 * @param speed The speed at which the location was recorded.
 * @param longitude The longitude coordinate of the location.
 * @param latitude The latitude coordinate of the location.
 * @param precision The precision of the location data.
 * @param heading The heading or direction of travel at the location.
 * @param motionClassificationProbabilities CSV-represented list of probabilities.
 * @param motionClassificationModes CSV-represented list of motion classification modes.
 * @param localTag A tag associated with the location for local identification.
 * @param sessionId A session identifier (default is an empty string).
 */
@Entity(tableName = "location_data")
class CALocationRecord(
    val creationTime: Long,
    var key: String,
    val speed: Float,
    val longitude: Double,
    val latitude: Double,
    val precision: Float,
    val heading: Float,
    val motionClassificationProbabilities: String = "",
    val motionClassificationModes: String = "",
    val localTag: String,
    val sessionId: String = ""
) {
    /**
     * The unique identifier for the record in the database.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
