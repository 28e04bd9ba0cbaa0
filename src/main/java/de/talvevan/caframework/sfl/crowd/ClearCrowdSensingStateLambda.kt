package de.talvevan.caframework.sfl.crowd

internal class ClearCrowdSensingStateLambda(
    private val impl: CACrowdSensingManagerImpl
) {
    suspend operator fun invoke() {
        val localTag = impl.core.localTAG

        impl.uploadHandler?.locationStorage?.deleteLocations("crowdSensing", localTag)
        CrowdPreferences.clearSensingMode(impl.context)
        CrowdPreferences.clearBufferInterval(impl.context)
        CrowdPreferences.clearUploadMode(impl.context)
        impl.mLibraryListeners.clear()
        impl.disableCrowdSensing()
        impl.uploadHandler = null
        impl.mAdministrativeData = null
    }
}
