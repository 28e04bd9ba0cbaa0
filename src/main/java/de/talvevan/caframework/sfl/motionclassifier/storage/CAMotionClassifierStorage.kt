package de.talvevan.caframework.sfl.motionclassifier.storage

import android.content.Context
import android.util.Base64
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATripleg
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATriplegCoordinate
import de.talvevan.caframework.sfl.motionclassifier.tripleg.toRecord
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * This class is responsible for storing classified triplegs in the database.
 * A tag needs to be passed to the insert function. This tag gets hashed and applied to the
 * tripleg.
 */
class CAMotionClassifierStorage(
    private val context: Context,
    var contentRetentionPeriod: Int = 14,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    internal val recordDao = CAMotionClassifierDatabase.getDatabase(context).classificationEventDao()

    /**
     * Insert a new CATriplegRecord for a given tag string, which gets hashed before it is stored.
     *
     * @param triplegRecord: The tripleg that is stored.
     * @param tag: The tag for this tripleg.
     */
    suspend fun insert(triplegRecord: CATriplegRecord, tag: String) : Long {
        // The raw tag, not hashedTag, goes to the retention delete because deleteTriplegsByTag
        // hashes it itself. Passing the hash would hash it twice and match nothing.
        val hashedTag = hashedTag(tag)

        // tripleg data that is older than the contentRetentionPeriod should be deleted
        deleteTriplegDataOlderThanRetentionPeriodByTag(tag)

        triplegRecord.localTag = hashedTag

        return recordDao.insert(triplegRecord)
    }

    /**
     * Delete tripleg data with the given tag that is older than the content retention period.
     *
     * @param tag: The tag of the triplegs.
     */
    internal suspend fun deleteTriplegDataOlderThanRetentionPeriodByTag(tag: String) {
        // The cutoff is measured back from now. With the default of 14 days that is 14 *
        // 86,400,000 = 1,209,600,000 ms.
        val toTimeInMilliSeconds =
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(contentRetentionPeriod.toLong())

        // Delete all triplegs that are older than the content retention period by tag
        deleteTriplegsByTag(tag, from = 0, to = toTimeInMilliSeconds)

        // Clear all coordinate data that is older than the content retention period
        deleteTriplegCoordinateRecords(from = 0, to = toTimeInMilliSeconds)
    }

    /**
     * Delete entries from [CATriplegCoordinateRecord] from a given [from] up to target [to] timestamp.
     */
    private suspend fun deleteTriplegCoordinateRecords(from: Long, to: Long) {
        // This removes coordinates older than the cutoff for every tag, not just the tag passed to
        // the retention delete. The query keeps the rows inside the window it is given, so it is
        // given the window from the cutoff on.
        recordDao.deleteLocationsByDate(from = to, to = Long.MAX_VALUE)
    }

    /**
     * Get triplegRecord with the given id.
     *
     * @param id of the record to return.
     */
    suspend fun triplegWithId(id: Long): CATriplegRecord {
        return recordDao.triplegRecordWithId(id)
    }

    /**
     * Insert a new triplegCoordinateRecord for a given tripleg id.
     *
     * @param locationRecord The location that should be inserted in the database
     */
    suspend fun insert(locationRecord: CATriplegCoordinateRecord) {
        recordDao.insert(locationRecord)
    }

    /**
     * This updates an existing tripleg record in the database.
     */
    suspend fun update(triplegRecord: CATriplegRecord) {
        withContext(dispatcher) {
            recordDao.update(triplegRecord)
        }
    }

    /**
     * This deletes a tripleg record in the database. If there are triplegCoordinateRecords linked
     * to this tripleg, they get also deleted from the database
     */
    suspend fun delete(triplegRecord: CATriplegRecord) {
        withContext(dispatcher) {
            // The tripleg row and its coordinates are removed in two separate DAO calls, keyed by
            // the record's id.
            recordDao.delete(triplegRecord)
            recordDao.deleteAllTriplegCoordinates(triplegRecord.id)
        }
    }

    /**
     * Update an existing tripleg in the database.
     *
     * This will increase the corresponding tripleg record with its locations.
     * Locations are taken by [CATripleg.newLocationsCounter].
     *
     * @param tripleg: The tripleg to update.
     * @param localTag: The local tag for the tripleg.
     */
    suspend fun update(tripleg: CATripleg, localTag: String) = withContext(dispatcher) {
            Timber.v("Updating tripleg: ${tripleg.id}, ${tripleg.newLocationsCounter}")

        // locally hash the tag and store it in the record
        val hashedTag = hashedTag(localTag)

        val triplegRecord = tripleg.toRecord(hashedTag)

        // The record is written first, then its new locations. Only the last newLocationsCounter
        // entries of tripleg.locations are inserted, and only when their accuracy is in 0.0..100.0
        // inclusive. If the counter covers locations that are already stored, they are inserted
        // again.
        recordDao.update(triplegRecord)

        // increase the triplegCoordinateRecord by the number of the locations
        tripleg.locations
            .takeLast(tripleg.newLocationsCounter)
            .filter { it.accuracy in 0.0..100.0 }
            .forEach { insert(it.toRecord()) }

        Timber.v("Updated tripleg: ${tripleg.id}")
    }

    /**
     * complete an existing tripleg record in the database.
     *
     * @param tripleg: The tripleg to complete.
     * @param localTag: The local tag for the tripleg.
     */
    suspend fun complete(tripleg: CATripleg, localTag: String) = withContext(dispatcher) {

        // locally hash the tag and store it in the record
        val hashedTag = hashedTag(localTag)

        val triplegRecord = tripleg.toRecord(hashedTag)

        Timber.v("Completing tripleg: $triplegRecord")

        // getTriplegsByLocalTag reads through getCompletedTriplegsByLocalTag, so this flag decides
        // whether the tripleg can be returned there.
        triplegRecord.completed = true

        recordDao.update(triplegRecord)

        // increase the triplegCoordinateRecord by the number of the new locations
        tripleg.locations
            .takeLast(tripleg.newLocationsCounter)
            .filter { it.accuracy in 0.0..100.0 }
            .forEach { insert(it.toRecord()) }

        Timber.v("Completed tripleg: $triplegRecord")
    }

    /**
     * Delete list of CATriplegCoordinateRecord records for the given id list
     */
    suspend fun deleteCoordinateRecords(idList: List<Int>) {
        withContext(dispatcher) {
            recordDao.deleteTriplegCoordinates(idList)
        }
    }

    /**
     * Delete all CATriplegCoordinateRecord records for the given tripleg id
     */
    suspend fun deleteAllCoordinateRecord(triplegId: Long) {
        withContext(dispatcher) {
            recordDao.deleteAllTriplegCoordinates(triplegId)
        }
    }

    /**
     * This returns a list of triplegs for the given timespan, regardless of their tag
     *
     * @param from Start of the time interval in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @param to Last point of the time interval, exclusive, in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @return a list of triplegs that occurred between from and to.
     */
    suspend fun getTriplegsCoordinateTime(from: Long, to: Long): List<CATripleg> {
        return withContext(dispatcher) {
            val triplegs = mutableListOf<CATripleg>()
            for (triplegRecord in recordDao.getTriplegs()) {
                // This tracks the largest coordinate timestamp whatever order the records come in.
                // That maximum alone decides whether the tripleg falls inside from..to.
                var lastTimestamp = 0L
                val locations = recordDao.locationRecordsFor(triplegRecord.id)
                val coordinates = mutableListOf<CATriplegCoordinate>()
                for (locationRecord in locations) {
                    if (lastTimestamp < locationRecord.timestamp) {
                        lastTimestamp = locationRecord.timestamp
                    }
                    coordinates.add(
                        CATriplegCoordinate(
                            triplegRecord.id,
                            locationRecord.latitude,
                            locationRecord.longitude,
                            locationRecord.timestamp
                        )
                    )
                }
                // A tripleg is returned only when its latest coordinate timestamp is at or after
                // from and strictly before to. With from = 1000 and to = 2000, 1000 is kept and
                // 2000 is left out. A tripleg without coordinates keeps lastTimestamp at 0, so it
                // is left out whenever from > 0.
                if (from <= lastTimestamp && lastTimestamp < to) {
                    triplegs.add(triplegRecord.toTripleg(coordinates))
                }
            }
            triplegs
        }
    }

    /**
     * Returns a list of triplegs for the given timespan labeled with the tag.
     * The tripleg data that does not match the classifications will be filtered out
     * (i.e., zero probability and/or invalid tripleg).
     *
     * @param from Start of the time interval in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @param to Last point of the time interval, exclusive, in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @param tag A tag of all triplegs that were labeled with that tag.
     * @return a list of valid triplegs that occurred between from and to.
     */
    suspend fun getTriplegsByLocalTag(
        tag: String,
        from: Long,
        to: Long
    ) : List<CATripleg> = withContext(dispatcher) {
        val hashedTag = hashedTag(tag)
        val triplegs = mutableListOf<CATripleg>()
        for(tripleg in recordDao.getCompletedTriplegsByLocalTag(hashedTag, from, to)) {
            triplegs.add(tripleg.toTripleg(getLocationsForTripleg(tripleg.id)))
        }
        // A tripleg is dropped when all its probabilities are 0.0, and that includes an empty
        // list, since all() is true on empty. It is also dropped when its length or its event
        // count is not valid.
        triplegs.filter { it.probabilities.all{ p -> p == 0.0 }.not() && it.hasValidLength && it.isValidByEventCount }
    }

    /**
     * Returns the stored locations of the tripleg with the given id as coordinates
     */
    suspend fun getLocationsForTripleg(triplegId: Long): List<CATriplegCoordinate> = withContext(dispatcher) {
        recordDao.locationRecordsFor(triplegId).map {
            CATriplegCoordinate(triplegId, it.latitude, it.longitude, it.timestamp)
        }
    }

    /**
     * Deletes triplegs between from and to timestamp, including associated data
     *
     * @param from Start of the time interval in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @param to Last point of the time interval, exclusive, in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     */
    suspend fun deleteTriplegs(from: Long, to: Long) = withContext(dispatcher) {
        Timber.v("Deleting triplegs from $from to $to")
        // The ids are read once, and that same list drives both deletes, so the coordinates go
        // with exactly the triplegs that were removed.
        val triplegIds = recordDao.getTriplegIds(from, to)
        recordDao.deleteTriplegsByIds(triplegIds)
        recordDao.deleteAllTriplegCoordinates(triplegIds)
    }

    /**
     * Deletes triplegs labeled with the tag between from and to, including associated data
     *
     * @param from Start of the time interval in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @param to Last point of the time interval, exclusive, in milliseconds since epoch - 1970/01/01 00:00:00 UTC.
     * @param tag A tag of all triplegs that were labeled with that tag.
     */
    suspend fun deleteTriplegsByTag(tag: String, from: Long, to: Long) = withContext(dispatcher) {
        val hashedTag = hashedTag(tag)
        val triplegIds = recordDao.getTriplegIdsByTag(hashedTag, from, to)
        recordDao.deleteTriplegsByIds(triplegIds)
        recordDao.deleteAllTriplegCoordinates(triplegIds)
    }

    /**
     * Clears all stored data
     */
    fun clearAll() {
        // Unlike the other methods, this runs on the caller's thread, and Room's clearAllTables
        // refuses to run on the main thread.
        CAMotionClassifierDatabase.getDatabase(context).clearAllTables()
    }

    /**
     * Deletes all triplegs for the given local tag
     */
    suspend fun clearAllByLocalTag(localTag: String) = withContext(dispatcher) {
        val hashedTag = hashedTag(localTag)
        // The range 0..Long.MAX_VALUE covers every non-negative timestamp, so the whole tag is
        // cleared.
        val ids = recordDao.getTriplegIdsByTag(hashedTag, 0, Long.MAX_VALUE)
        recordDao.deleteTriplegsByIds(ids)
        recordDao.deleteAllTriplegCoordinates(ids)
    }

    /**
     * generates a hash of the tag to be stored in the database
     */
    internal fun hashedTag(tag: String): String {
        // Kotlin's toByteArray() uses UTF-8, so the same tag text always yields the same hash.
        val bytes = tag.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Base64.DEFAULT wraps lines and ends the string with a newline, so the 32-byte SHA-256
        // digest becomes 44 characters plus "\n". Every lookup goes through this same method, so
        // stored and queried tags compare equal only while the encoding stays the same.
        return Base64.encodeToString(digest, Base64.DEFAULT)
    }
}
