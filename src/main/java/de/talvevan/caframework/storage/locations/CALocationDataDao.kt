package de.talvevan.caframework.storage.locations

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Data Access Object (DAO) interface for location data entries.
 */
@Dao
interface CALocationDataDao {

    /**
     * Deletes all location entries in the database.
     */
    @Query("DELETE FROM location_data")
    suspend fun deleteAllLocationEntries()

    /**
     * Retrieves all location entries in the database.
     *
     * @return A LiveData list of CALocationRecord objects representing all location data entries.
     */
    @Query("SELECT * FROM location_data ORDER BY creationTime ASC")
    fun getAllLocationUpdates(): LiveData<List<CALocationRecord>>

    /**
     * Retrieves all location entries for a specific key.
     *
     * @param key The key associated with the location data.
     * @return A list of CALocationRecord objects representing location data entries for the specified key.
     */
    @Query("SELECT * FROM location_data WHERE `key` = :key ORDER BY creationTime ASC")
    fun getLocationsForKey(key: String): List<CALocationRecord>

    /**
     * Retrieves all location entries for a specific key and local tag.
     *
     * @param key The key associated with the location data.
     * @param localTag The local tag associated with the location data.
     * @return A list of CALocationRecord objects representing location data entries for the specified key and local tag.
     */
    @Query("SELECT * FROM location_data WHERE `key` = :key AND `localTag` = :localTag ORDER BY creationTime ASC")
    fun getAllLocations(key: String, localTag: String): List<CALocationRecord>

    /**
     * Retrieves all location entries in the database.
     *
     * @return A list of CALocationRecord objects representing all location data entries.
     */
    @Query("SELECT * FROM location_data ORDER BY creationTime ASC")
    fun getAllLocations(): List<CALocationRecord>

    /**
     * Retrieves location entries within a specified time range for a specific key.
     *
     * @param key The key associated with the location data.
     * @param startDate The start time of the range (inclusive).
     * @param endDate The end time of the range (inclusive).
     * @return A list of CALocationRecord objects representing location data entries within the specified time range for the key.
     */
    @Query("SELECT * FROM location_data WHERE `key` = :key AND `creationTime` >= :startDate AND `creationTime` <= :endDate  ORDER BY creationTime ASC")
    fun locationsFromTo(key: String, startDate: Long, endDate: Long): List<CALocationRecord>

    /**
     * Retrieves all location entries within a specified time range.
     *
     * @param startDate The start time of the range (inclusive).
     * @param endDate The end time of the range (inclusive).
     * @return A list of CALocationRecord objects representing all location data entries within the specified time range.
     */
    @Query("SELECT * FROM location_data WHERE `creationTime` >= :startDate AND `creationTime` <= :endDate  ORDER BY creationTime ASC")
    fun allLocationsFromTo(startDate: Long, endDate: Long): List<CALocationRecord>

    /**
     * Retrieves a location entry with a specific creation time.
     *
     * @param creationTime The creation time of the location entry.
     * @return The CALocationRecord object representing the location entry with the specified creation time.
     */
    @Query("SELECT * FROM location_data WHERE `creationTime` = :creationTime")
    fun getLocationForTimestamp(creationTime: Long): CALocationRecord

    /**
     * Deletes a location entry with a specific creation time.
     *
     * @param creationTime The creation time of the location entry to delete.
     */
    @Query("DELETE FROM location_data WHERE `creationTime` = :creationTime")
    suspend fun purgeRecord(creationTime: Long)

    /**
     * Deletes all location entries for a specific key and local tag older than a certain time.
     *
     * @param key The key associated with the location data.
     * @param time The time threshold for entries to be deleted.
     * @param localTag The local tag associated with the location data.
     */
    @Query("DELETE FROM location_data WHERE `localTag` = :localTag AND (`key` = :key OR :key = '') AND creationTime < :time")
    fun deleteAllLocationsOlderThan(key: String, time: Long, localTag: String)

    /**
     * Deletes all location entries with precision equal to or greater than a certain value.
     *
     * @param precision The precision threshold for entries to be deleted.
     */
    @Query("DELETE FROM location_data WHERE `precision` >= :precision")
    suspend fun purgeInaccurateLocations(precision: Float)

    /**
     * Inserts a single location entry into the database.
     *
     * @param data The CALocationRecord object representing the location entry to insert.
     */
    @Insert
    suspend fun insert(data: CALocationRecord)

    /**
     * Inserts a list of location entries into the database.
     *
     * @param data The list of CALocationRecord objects representing the location entries to insert.
     */
    @Insert
    suspend fun insert(data: List<CALocationRecord>)
}
