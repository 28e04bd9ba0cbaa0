package de.talvevan.caframework.storage.locations

/**
 * Class representing a location update.
 *
 * @param creationTime The timestamp of the location update.
 * @param key A key or identifier associated with this location.
 * @param speed The speed at the time of the location update.
 * @param longitude The longitude of the location.
 * @param latitude The latitude of the location.
 * @param precision The precision of the location update.
 * @param heading The heading or direction of the location update.
 * @param motionClassificationProbabilities List of motion classification probabilities.
 * @param motionClassificationModes List of motion classification modes.
 * @param localTag A local tag associated with the location.
 * @param sessionId A session identifier (default is an empty string).
 */
class CALocation(
    val creationTime: Long,
    var key: String,
    val speed: Float,
    val longitude: Double,
    val latitude: Double,
    val precision: Float,
    val heading: Float,
    var motionClassificationProbabilities: List<Double> = listOf(),
    var motionClassificationModes: List<String> = listOf(),
    val localTag: String,
    val sessionId: String = ""
) {
    /**
     * Converts the CALocation to a corresponding CALocationRecord.
     *
     * @return The CALocationRecord representation of the location.
     */
    fun toRecord(): CALocationRecord {
        // Lists are stored with joinToString's ", " separator. For example, [0.2, 0.8] becomes
        // "0.2, 0.8". A mode that contains a comma would be split into two entries when read back.
        return CALocationRecord(
            this.creationTime,
            this.key,
            this.speed,
            this.longitude,
            this.latitude,
            this.precision,
            this.heading,
            this.motionClassificationProbabilities.joinToString(),
            this.motionClassificationModes.joinToString(),
            this.localTag,
            this.sessionId
        )
    }

    /**
     * Builds the in-memory form from a stored record. localTag is copied as stored, so it is
     * whatever string was saved.
     */
    companion object {
        /**
         * Converts a CALocationRecord to a corresponding CALocation.
         *
         * @param record The CALocationRecord containing location data.
         * @return The CALocation representation of the location.
         */
        fun fromRecord(record: CALocationRecord): CALocation {
            return CALocation(
                record.creationTime,
                record.key,
                record.speed,
                record.longitude,
                record.latitude,
                record.precision,
                record.heading,
                record.motionClassificationProbabilities.split(",")
                    .mapNotNull { raw -> if (raw.isNotEmpty()) raw.toDouble() else null },
                record.motionClassificationModes.split(",")
                    .mapNotNull { raw -> if (raw.isNotEmpty()) raw.trim() else null },
                record.localTag,
                record.sessionId
            )
        }
    }
}
