package de.talvevan.caframework.sfl.crowd

import timber.log.Timber

internal class ClearLocationsForTag(private val handler: CACrowdSFLUploadHandler) {

    suspend operator fun invoke() {
        val localTag = handler.core?.localTAG ?: run {
            Timber.e("Missing local tag. Cannot clear buffer.")
            return
        }

        handler.incrementSentLocationsStatistic(localTag)

        synchronized(handler.locationBufferUpdateLock) {
            Timber.v("Clearing locations for localTag: $localTag")
            val locationsToRemove = handler.locationBuffer.filter { it.localTag == localTag }

            handler.locationBuffer.removeAll(locationsToRemove)
        }

        if (handler.currentUploadMode == CACrowdSensingManager.UploadMode.BUFFER) {
            handler.locationStorage.deleteLocations("crowdSensing", localTag)
        }

        handler.mCrowdLibrary.notifyStateChange()
    }
}
