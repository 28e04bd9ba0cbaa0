package de.talvevan.caframework.sfl.crowd

internal class NotifyBufferSizeLambda(
    private val listener: OnCACrowdSFLListener,
    private val impl: CACrowdSensingManagerImpl
) {
    suspend operator fun invoke() {
        listener.onCACrowdInfoChanged(impl.getTimeOfLastUpload(), impl.sizeOfBufferQueue())
    }
}
