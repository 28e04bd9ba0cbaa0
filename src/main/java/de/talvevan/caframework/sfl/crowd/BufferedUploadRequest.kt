package de.talvevan.caframework.sfl.crowd

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingUpload
import de.talvevan.caframework.storage.locations.CALocation
import kotlinx.coroutines.delay
import timber.log.Timber

internal class BufferedUploadRequest(
    private val intervalMillis: Long,
    private val handler: CACrowdSFLUploadHandler
) {
    suspend operator fun invoke() {
        delay(1000)

        val dbData = handler.locationStorage.getAllLocations()
        Timber.d("UH: requestBufferedUpload(): [%d]", dbData.size)
        if (CAManager.authenticationManager?.isOfflineMode == true) {
            Timber.w("requestBufferedUpload(): Offline mode active. Request skipped.")
            // Try again after the interval while offline.
            handler.scheduleBufferedUpload(intervalMillis)
            return
        } else {
            handler.mCrowdLibrary.notifyStateChange()
        }
        if (dbData.isEmpty()) {
            Timber.w("requestBufferedUpload(): No data to be send")
            return
        }

        val data = CACrowdSensingUpload()

        data.data = dbData.map { cl: CALocation -> handler.encodeSensingData(cl).toUploadData() }

        data.uploadTime = System.currentTimeMillis() / 1000.0
        data.licenseKey = CAManager.authenticationManager?.licenseKey
        data.userId = CAManager.authenticationManager?.userId

        val crowdSFLUploadRequest =
            CACrowdSFLUploadRequest(handler.mAdministrativeData?.crowdSensingData?.crowdUploadUrl, data)
        handler.mLastUploadTime = data.uploadTime
        CAManager.connectionManager?.addCAExternalRequest(crowdSFLUploadRequest, handler.mUploadRequestResultListener)
    }
}
