package de.talvevan.caframework.storage.locations

import android.content.Context
import android.location.Location
import android.util.Base64
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerInterface
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implementation of [CALocationRecordStorage] for managing location data.
 *
 * @param context The application context.
 * @param scope The coroutine scope used for asynchronous operations.
 * @param core The manager providing the local tag, if any.
 */
class CALocationRecordStorageImpl(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val core: CAManagerInterface? = CAManager.instance
) : CALocationRecordStorage() {

    // Location data access object (DAO)
    internal val locationDao: CALocationDataDao =
        CALocationDatabase.getDatabase(context).locationDataDao()

    /**
     * Retrieves all location entries in the database.
     *
     * @return A list of CALocation objects representing all location data entries.
     */
    override fun getAllLocations(): List<CALocation> {
        // Rows arrive in ascending creationTime. Each localTag is the stored hash, not the
        // original tag.
        return this.locationDao.getAllLocations().map { record ->
            CALocation.fromRecord(record)
        }
    }

    /**
     * Retrieves all location entries for a specific key and local tag.
     *
     * @param key The key associated with the location data.
     * @param localTag The local tag associated with the location data.
     * @return A list of CALocation objects representing location data entries for the specified key and local tag.
     */
    override fun getAllLocations(key: String, localTag: String): List<CALocation> {
        // Must use the same hashing as the save path, or no row ever matches.
        val hashedTag = hashedTag(localTag)
        return this.locationDao.getAllLocations(key, hashedTag).map { record ->
            CALocation.fromRecord(record)
        }
    }

    /**
     * Hashes the provided local tag using SHA-256 algorithm.
     *
     * @param localTag The local tag to be hashed.
     * @return The hashed local tag as a Base64 encoded string.
     */
    private fun hashedTag(localTag: String): String {
        // Kotlin's toByteArray encodes as UTF-8, so the same tag hashes identically on every
        // device.
        val bytes = localTag.toByteArray()
        // A fresh digest per call keeps concurrent callers from sharing digest state.
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
        val hashedTag = digest.digest(bytes)

        // SHA-256 gives 32 bytes, which encode to 44 Base64 characters. The DEFAULT flag also
        // appends a line break. Changing the flags would stop every lookup from matching rows
        // already saved.
        return Base64.encodeToString(hashedTag, Base64.DEFAULT)
    }

    /**
     * Retrieves all location entries in the database within a specified time range.
     *
     * @param startDate The start time of the range (inclusive).
     * @param endDate The end time of the range (inclusive).
     * @return A list of CALocationRecord objects representing all location data entries within the specified time range.
     */
    override fun allLocationRecordsFromTo(startDate: Long, endDate: Long): List<CALocationRecord> {
        // No key or tag filter. Both bounds are inclusive.
        return this.locationDao.allLocationsFromTo(startDate, endDate)
    }

    /**
     * Retrieves location entries within a specified time range for a specific key.
     *
     * @param key The key associated with the location data.
     * @param startDate The start time of the range (inclusive).
     * @param endDate The end time of the range (inclusive).
     * @return A list of CALocation objects representing location data entries within the specified time range for the key.
     */
    override fun allLocationsFromTo(
        key: String,
        startDate: Long,
        endDate: Long
    ): List<CALocation> {
        return this.locationDao.locationsFromTo(key, startDate, endDate).map { record ->
            CALocation.fromRecord(record)
        }
    }

    /**
     * Clears all tables in the database.
     */
    override fun clearAll() {
        // Runs synchronously and empties every table of this database. Room rejects this call on
        // the main thread.
        CALocationDatabase.getDatabase(context).clearAllTables()
    }

    /**
     * Deletes all location entries in the database.
     */
    override fun deleteAllLocationEntries() {
        // Returns before the delete finishes.
        this.scope.launch {
            locationDao.deleteAllLocationEntries()
        }
    }

    /**
     * Deletes all location entries for a specific key and local tag.
     *
     * @param key The key associated with the location data.
     * @param tag The local tag associated with the location data.
     */
    override fun deleteLocations(
        key: String,
        tag: String
    ) {
        // Using the current time deletes every matching row created before now. An empty key
        // matches all keys for this tag.
        val hashedTag = hashedTag(tag)
        this.locationDao.deleteAllLocationsOlderThan(key, System.currentTimeMillis(), hashedTag)
    }

    /**
     * Deletes all location entries for a specific key and local tag older than a certain time.
     *
     * @param key The key associated with the location data.
     * @param time The time threshold for entries to be deleted.
     * @param tag The local tag associated with the location data.
     */
    override fun deleteLocationsOlderThan(key: String, time: Long, tag: String) {
        // The comparison is strictly less than, so a row at exactly time is kept.
        val hashedTag = hashedTag(tag)
        this.locationDao.deleteAllLocationsOlderThan(key, time, hashedTag)
    }

    /**
     * Deletes a location entry with a specific creation time.
     *
     * @param creationTime The creation time of the location entry to delete.
     */
    override fun deleteRecord(creationTime: Long) {
        // Removes every row sharing this creationTime, not a single one, and returns before it
        // finishes.
        scope.launch {
            locationDao.purgeRecord(creationTime)
        }
    }

    /**
     * Retrieves all location entries in the database.
     *
     * @return A list of CALocationRecord objects representing all location data entries.
     */
    override fun getAllLocationRecords(): List<CALocationRecord> {
        return this.locationDao.getAllLocations()
    }

    /**
     * Retrieves a location entry with a specific creation time.
     *
     * @param creationTime The creation time of the location entry.
     * @return The CALocationRecord object representing the location entry with the specified creation time.
     */
    override fun getLocationForTimestamp(creationTime: Long): CALocationRecord {
        return this.locationDao.getLocationForTimestamp(creationTime)
    }

    /**
     * Retrieves all location entries for a specific key.
     *
     * @param key The key associated with the location data.
     * @return A list of CALocationRecord objects representing location data entries for the specified key.
     */
    override fun getLocationsForKey(key: String): List<CALocationRecord> {
        return this.locationDao.getLocationsForKey(key)
    }

    /**
     * Retrieves location entries within a specified time range for a specific key.
     *
     * @param key The key associated with the location data.
     * @param startDate The start time of the range (inclusive).
     * @param endDate The end time of the range (inclusive).
     * @return A list of CALocationRecord objects representing location data entries within the specified time range for the key.
     */
    override fun locationsFromTo(key: String, startDate: Long, endDate: Long): List<CALocationRecord> {
        return this.locationDao.locationsFromTo(key, startDate, endDate)
    }

    /**
     * Deletes all location entries with precision equal to or greater than a certain value.
     *
     * @param precision The precision threshold for entries to be deleted.
     */
    override fun purgeInaccurateLocations(precision: Float) {
        // Rows with precision equal to the threshold are also removed. Returns before the delete
        // finishes.
        this.scope.launch {
            locationDao.purgeInaccurateLocations(precision)
        }
    }

    /**
     * Inserts a single location entry into the database, with its local tag hashed.
     *
     * @param key The key associated with the location data.
     * @param location The CALocation object representing the location entry to insert.
     */
    override suspend fun saveLocation(key: String, location: CALocation) {
        // Builds a copy so the caller's object keeps its plain tag, while only the hash reaches
        // the database.
        val record = CALocation(
            location.creationTime,
            key,
            location.speed,
            location.longitude,
            location.latitude,
            location.precision,
            location.heading,
            location.motionClassificationProbabilities,
            location.motionClassificationModes,
            this.hashedTag(location.localTag),
            location.sessionId
        ).toRecord()

        this.locationDao.insert(record)
    }

    /**
     * Saves a location fix to the database.
     *
     * @param key The key associated with the location data.
     * @param location The Android Location object.
     */
    override suspend fun saveLocationFix(key: String, location: Location) {
        // Without a manager, every fix is stored under the hash of "defaultTAG".
        val localTag = this.core?.localTAG ?: "defaultTAG"
        val hashedTag = hashedTag(localTag)
        // Motion lists default to "", so they read back as empty lists. The fix's accuracy becomes
        // precision and its bearing becomes heading.
        val record = CALocationRecord(
            creationTime = location.time,
            key = key,
            speed = location.speed,
            longitude = location.longitude,
            latitude = location.latitude,
            precision = location.accuracy,
            heading = location.bearing,
            localTag = hashedTag
        )
        this.locationDao.insert(record)
    }
}
