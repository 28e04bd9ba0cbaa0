/*
 * Declares Room queries for trip legs in the tripleg table and their coordinate rows in
 * LocationRecord, which point back to a leg through triplegId. Each delete touches one table, so
 * removing a leg and its coordinates takes two calls, e.g. deleteTriplegsByIds then
 * deleteAllTriplegCoordinates with the same ids. Most methods suspend and need a coroutine; the
 * two non-suspend ones block the calling thread.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * Access interface to the Classification Event database.
 *
 * @see CAClassificationEvent
 *
 */
@Dao
interface CAMotionClassifierDao {

    /**
     * REPLACE deletes any row with the same primary key before inserting, and the returned Long is
     * the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tripleg: CATriplegRecord): Long

    @Query("SELECT * FROM tripleg WHERE ID = :id")
    suspend fun triplegRecordWithId(id: Long): CATriplegRecord

    /**
     * Several legs can match, but only one record is returned, and without ORDER BY which one is
     * not fixed.
     */
    @Query("SELECT * FROM tripleg WHERE timestamp >= :id")
    suspend fun triplegRecordWithTimestamp(id: Int): CATriplegRecord

    /**
     * BETWEEN includes both ends, so from 100 to 200 returns legs stamped 100 and 200 too.
     */
    @Query("SELECT * FROM tripleg WHERE timestamp BETWEEN :from AND :to")
    suspend fun getTriplegs(from: Long, to: Long): List<CATriplegRecord>

    @Query("SELECT id FROM tripleg WHERE timestamp BETWEEN :from AND :to")
    suspend fun getTriplegIds(from: Long, to: Long): List<Long>

    /**
     * The tag is a LIKE pattern, so % and _ act as wildcards; results come newest first.
     */
    @Query("SELECT * FROM tripleg WHERE timestamp BETWEEN :from AND :to and localTag LIKE :tag ORDER BY timestamp DESC")
    suspend fun getTriplegsByLocalTag(tag: String, from: Long, to: Long): List<CATriplegRecord>

    @Query("SELECT id FROM tripleg WHERE timestamp BETWEEN :from AND :to and localTag LIKE :tag ORDER BY timestamp DESC")
    suspend fun getTriplegIdsByTag(tag: String, from: Long, to: Long): List<Long>

    @Query("SELECT * FROM tripleg WHERE localTag LIKE :tag ORDER BY timestamp DESC")
    suspend fun getTriplegsByLocalTag(tag: String): List<CATriplegRecord>

    /**
     * Filters on finalTag, not localTag.
     */
    @Query("SELECT * FROM tripleg WHERE timestamp BETWEEN :from AND :to and finalTag LIKE :tag ORDER BY timestamp DESC")
    suspend fun getCompletedTriplegsByLocalTag(tag: String, from: Long, to: Long): List<CATriplegRecord>

    @Query("SELECT * FROM tripleg ORDER BY timestamp DESC")
    suspend fun getTriplegs(): List<CATriplegRecord>

    /**
     * Matches the stored row by primary key; if none exists nothing changes.
     */
    @Update
    suspend fun update(trip: CATriplegRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(location: CATriplegCoordinateRecord)

    @Query("SELECT * FROM LocationRecord WHERE triplegId = :triplegId ORDER BY timestamp")
    suspend fun locationRecordsFor(triplegId: Long): List<CATriplegCoordinateRecord>

    /**
     * Pages the coordinates oldest first, e.g. limit 100 and offset 200 return the 201st to 300th
     * points.
     */
    @Query("SELECT * FROM LocationRecord WHERE triplegId = :triplegId ORDER BY timestamp limit :limit offset :offset")
    suspend fun locationRecordsFor(triplegId: Long, limit: Int, offset: Int): List<CATriplegCoordinateRecord>


    // deletes
    @Delete
    suspend fun delete(tripRecord: CATriplegRecord)

    /**
     * Keeps only legs inside the range and deletes every other one.
     */
    @Query("DELETE FROM tripleg WHERE timestamp NOT BETWEEN :from AND :to")
    suspend fun deleteTriplegs(from: Long, to: Long)

    @Query("DELETE FROM tripleg WHERE id in (:ids)")
    suspend fun deleteTriplegsByIds(ids: List<Long>)

    @Query("DELETE FROM tripleg WHERE id = :triplegId")
    suspend fun deleteTriplegWithTripId(triplegId: Int)

    @Query("DELETE FROM LocationRecord WHERE triplegId = :triplegId")
    suspend fun deleteLocationWithTriplegId(triplegId: Int)

    @Query("DELETE FROM LocationRecord WHERE timestamp NOT BETWEEN :from AND :to")
    suspend fun deleteLocationsByDate(from: Long, to: Long)

    /**
     * A leg outside the range survives if its localTag matches the pattern; a NULL localTag makes
     * the test NULL, so that row is kept.
     */
    @Query("DELETE FROM tripleg WHERE timestamp NOT BETWEEN :from AND :to AND localTag NOT LIKE :localTag ")
    suspend fun deleteTriplegsByTag(localTag: String, from: Long, to: Long)

    /**
     * Not suspend, so it runs on the caller's thread.
     */
    @Query("DELETE FROM LocationRecord WHERE id IN (:idList)")
    fun deleteTriplegCoordinates(idList: List<Int>)

    @Query("DELETE FROM LocationRecord WHERE triplegId IN (:triplegId)")
    suspend fun deleteAllTriplegCoordinates(triplegId: List<Long>)

    @Query("DELETE FROM LocationRecord WHERE triplegId = :triplegId")
    fun deleteAllTriplegCoordinates(triplegId: Long)

}
