/*
 * One recorded point of a trip leg, linked by triplegId; id 0 lets Room assign the key.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "LocationRecord")
data class CATriplegCoordinateRecord(@PrimaryKey(autoGenerate = true) val id: Int = 0, val triplegId: Long, val latitude: Double, val longitude : Double, val timestamp: Long)
