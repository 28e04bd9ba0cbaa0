/*
 * Binds an accuracy threshold to the storage, so that invoking it purges inaccurate locations
 * through the location DAO.
 */
package de.talvevan.caframework.storage.locations

internal class PurgeInaccurateLocationsLambda(
    private val storage: CALocationRecordStorageImpl,
    private val accuracyThreshold: Float
) {
    suspend operator fun invoke() {
        storage.locationDao.purgeInaccurateLocations(accuracyThreshold)
    }
}
