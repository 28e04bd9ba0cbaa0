/*
 * Holds one stored classification result, a probability per transportation mode, with its location
 * and status. Probability index i stands for the CATransportationMode at position i, so both
 * getters and isWalking read the same array and recompute on each access.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Define the structure for a classification event.
 *
 * A classification event contains information about the classification as well as location data.
 *
 */
@Entity(tableName = "classification_event")
data class CAClassificationEvent (
        @PrimaryKey val timestamp     : Long,
                    var probabilities : DoubleArray,
                    val correction    : Boolean,
                    val location      : CAClassificationEventLocation,
                    val status        : CAClassificationEventStatus,
                    val transportationModes : List<String> = listOf("ferry", "bike", "bus", "car", "train", "tram", "onFoot", "subway", "scooter")
){

    val mode: CATransportationMode
        get() {

            // Pairs each probability with the enum constant at the same position and returns the
            // constant with the highest value; ties keep the earlier constant, e.g. [0.1, 0.7,
            // 0.2] gives BIKE, and an empty array throws.
            val tmpProbs = probabilities

            // mode with the highest probability
            return tmpProbs
                .zip(CATransportationMode.values())
                .sortedByDescending {
                    it.first
                }
                .map {
                    it.second
                }
                .take(tmpProbs.size)
                .toTypedArray()
                .first()

        }

    val majorityMode: CATransportationMode?
        get() {
            // maxByOrNull returns the first index holding the maximum, or null when the array is
            // empty.
            val max = probabilities.indices.maxByOrNull { probabilities[it] }
            if (max != null) {
                // The index becomes a mode through the enum's mode number, e.g. [0.2, 0.1, 0.6]
                // gives index 2 and BUS.
                return CATransportationMode.from(max)
            }
            return null
        }

    internal fun isWalking() : Boolean {
        // False when the array is empty, since majorityMode is then null.
        return majorityMode == CATransportationMode.ONFOOT
    }

}
