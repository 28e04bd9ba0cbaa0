package de.talvevan.caframework.sfl.crowd

import de.talvevan.caframework.storage.locations.CALocation
import timber.log.Timber

internal class SaveLocationAndPrune(
    private val handler: CACrowdSFLUploadHandler,
    private val location: CALocation,
    private val localTag: String
) {
    suspend operator fun invoke() {
        if (handler.currentUploadMode == CACrowdSensingManager.UploadMode.BUFFER) {
            Timber.v("Saving location in DB because Buffer upload mode is active.")
            handler.locationStorage.saveLocation("crowdSensing", location)

            handler.locationStorage.deleteLocationsOlderThan(
                "crowdSensing",
                System.currentTimeMillis() - handler.mBufferInterval,
                localTag
            )
        }
    }
}
