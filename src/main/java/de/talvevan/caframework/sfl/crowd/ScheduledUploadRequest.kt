package de.talvevan.caframework.sfl.crowd

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingUpload
import kotlinx.coroutines.delay
import timber.log.Timber

internal class ScheduledUploadRequest(
    private val delayMillis: Long,
    private val handler: CACrowdSFLUploadHandler
) {
    suspend operator fun invoke() {
        delay(delayMillis)

        if (CAManager.authenticationManager?.isOfflineMode == true) {
            Timber.w("requestUpload(): Offline mode active. Request skipped.")
            handler.scheduleUpload(delayMillis)
            return
        } else {
            handler.mCrowdLibrary.notifyStateChange()
        }

        val localTag = handler.core?.localTAG ?: run {
            Timber.e("Could not schedule upload. Missing local tag.")
            return
        }

        val locations = when (handler.currentUploadMode) {
            CACrowdSensingManager.UploadMode.STREAM -> {
                synchronized(handler.locationBufferUpdateLock) {
                    Timber.v("Getting locations from buffer.")
                    handler.locationBuffer.filter { it.localTag == localTag }
                }
            }
            CACrowdSensingManager.UploadMode.BUFFER -> {
                Timber.v("Getting locations from DB.")
                handler.locationStorage.getAllLocations("crowdSensing", localTag)
            }
        }

        if (locations.isEmpty()) {
            Timber.d("requestUpload(): No data to be send")
            handler.scheduleUpload(delayMillis)
            return
        }

        val data = CACrowdSensingUpload()
        data.data = locations.map {
            handler.encodeSensingData(it).toUploadData()
        }

        data.uploadTime = System.currentTimeMillis() / 1000.0
        data.licenseKey = CAManager.authenticationManager?.licenseKey
        data.userId = CAManager.authenticationManager?.userId

        val crowdSFLUploadRequest =
            CACrowdSFLUploadRequest(handler.mAdministrativeData?.crowdSensingData?.crowdUploadUrl, data)
        handler.mLastUploadTime = data.uploadTime
        CAManager.connectionManager?.addCAExternalRequest(
            crowdSFLUploadRequest,
            handler.mUploadRequestResultListener
        )
    }
}
