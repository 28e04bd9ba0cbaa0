package de.talvevan.caframework.storage.locations

import android.content.Context
import android.location.Location

/**
 * This class is an abstract representation of location record storage.
 * It defines the methods that must be implemented by concrete implementations.
 */
abstract class CALocationRecordStorage {

    /**
     * Save a location to the storage.
     *
     * @param key The key associated with the location data.
     * @param location The [CALocation] object representing the location data to be saved.
     */
    abstract suspend fun saveLocation(
        key: String = "default",
        location: CALocation
    )

    /**
     * Save a location fix to the storage.
     *
     * @param key The key associated with the location data.
     * @param location The [Location] object representing the location fix to be saved.
     */
    abstract suspend fun saveLocationFix(
        key: String = "default",
        location: Location
    )

    /**
     * Delete all location entries from the storage.
     */
    abstract fun deleteAllLocationEntries()

    /**
     * Retrieve all locations from the storage.
     *
     * @return A list of [CALocation] objects representing all locations in the storage.
     */
    abstract fun getAllLocations(): List<CALocation>

    /**
     * Retrieve all locations matching a specific key and local TAG.
     *
     * @param key The key associated with the location data.
     * @param localTag The TAG associated with the location data.
     * @return A list of [CALocation] objects matching the given key and local TAG.
     */
    abstract fun getAllLocations(key: String, localTag: String): List<CALocation>

    /**
     * Retrieve all location records from the storage.
     *
     * @return A list of [CALocationRecord] objects representing all location records in the storage.
     */
    abstract fun getAllLocationRecords(): List<CALocationRecord>

    /**
     * Retrieve all location records within the specified time window.
     *
     * @param startDate The start timestamp of the time window.
     * @param endDate The end timestamp of the time window.
     * @return A list of [CALocationRecord] objects within the specified time window.
     */
    abstract fun allLocationRecordsFromTo(
        startDate: Long,
        endDate: Long
    ): List<CALocationRecord>

    /**
     * Retrieve locations within the specified time window associated with a specific key.
     *
     * @param key The key associated with the location data.
     * @param startDate The start timestamp of the time window.
     * @param endDate The end timestamp of the time window.
     * @return A list of [CALocation] objects within the specified time window.
     */
    abstract fun allLocationsFromTo(
        key: String,
        startDate: Long,
        endDate: Long
    ): List<CALocation>

    /**
     * Clear all location entries from the storage.
     */
    abstract fun clearAll()

    /**
     * Retrieve a location record for a specific timestamp.
     *
     * @param creationTime The timestamp to retrieve the location record for.
     * @return The [CALocationRecord] object representing the location record for the specified timestamp.
     */
    internal abstract fun getLocationForTimestamp(creationTime: Long): CALocationRecord

    /**
     * Retrieve location records associated with a specific key.
     *
     * @param key The key associated with the location data.
     * @return A list of [CALocationRecord] objects matching the given key.
     */
    abstract fun getLocationsForKey(key: String): List<CALocationRecord>

    /**
     * Retrieve locations within the specified time window associated with a specific key.
     *
     * @param key The key associated with the location data.
     * @param startDate The start timestamp of the time window.
     * @param endDate The end timestamp of the time window.
     * @return A list of [CALocationRecord] objects within the specified time window and matching the given key.
     */
    abstract fun locationsFromTo(
        key: String,
        startDate: Long,
        endDate: Long
    ): List<CALocationRecord>

    /**
     * Delete all location records older than a specified time window associated with a specific key.
     *
     * @param key The key associated with the location data.
     * @param time The timestamp threshold. Records older than this timestamp will be deleted.
     * @param tag The TAG associated with the location data.
     */
    abstract fun deleteLocationsOlderThan(key: String, time: Long, tag: String)

    /**
     * Delete all location records associated with a specific key and local TAG.
     *
     * @param key The key associated with the location data.
     * @param tag The TAG associated with the location data.
     */
    abstract fun deleteLocations(key: String, tag: String)

    /**
     * Purge location records with precision worse than the specified maximum precision.
     *
     * @param precision The maximum acceptable precision for location records.
     */
    internal abstract fun purgeInaccurateLocations(precision: Float)

    /**
     * Delete a location record for a specific timestamp.
     *
     * @param creationTime The timestamp of the location record to be deleted.
     */
    abstract fun deleteRecord(creationTime: Long)

    /**
     * Factory keeps callers tied to the abstract type rather than to the Room implementation.
     */
    companion object {
        /**
         * Factory method to create a concrete [CALocationRecordStorage] instance.
         *
         * @param context The Android context for the storage.
         * @return An instance of [CALocationRecordStorage].
         */
        fun create(context: Context): CALocationRecordStorage {
            // Every caller gets the Room-backed implementation. It runs async work on an
            // IO-dispatched scope and takes the local tag from CAManager.getInstance(), which may
            // be null. Callers should expect these contract details. Local tags are SHA-256 hashed
            // before they are stored or queried, so reads return the hash, not the plain tag. In
            // deleteLocationsOlderThan and deleteLocations, an empty key matches every key for
            // that tag. deleteAllLocationEntries, deleteRecord and purgeInaccurateLocations only
            // launch the work and return before any row is gone, so a read right after may still
            // see old rows. Every other method runs the query on the calling thread. Reads come
            // back in ascending creationTime.
            return CALocationRecordStorageImpl(context)
        }
    }
}
