/*
 * Binds a record id to the storage, so that invoking it purges that one record through the
 * location DAO.
 */
package de.talvevan.caframework.storage.locations

internal class PurgeRecordLambda(
    private val storage: CALocationRecordStorageImpl,
    private val recordId: Long
) {
    suspend operator fun invoke() {
        storage.locationDao.purgeRecord(recordId)
    }
}
