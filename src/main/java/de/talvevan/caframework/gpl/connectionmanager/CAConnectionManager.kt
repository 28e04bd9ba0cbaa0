/*
 * Declares the contract for the connection layer: setup through initialize, update scheduling and
 * timing queries, access to stored data by type, listener registration, push verification, queued
 * external requests and wiping user data. Some calls are suspend functions, while the others
 * return at once and report their outcome as a CAStatus, a value or a callback.
 */
package de.talvevan.caframework.gpl.connectionmanager

import de.talvevan.caframework.CAConnectivity
import de.talvevan.caframework.CAManagerConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.DataType
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.OnDataTypeListener
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.OnCARequestResultListener

abstract class CAConnectionManager : LibraryInterface {

    abstract suspend fun initialize(config: CAManagerConfig): CAStatus

    abstract suspend fun startUpdatingProcess(): CAStatus
    abstract suspend fun clearDatabases()
    /**
     * Takes a second library plus a user key and shared secret, the same pair the update worker
     * adds to its requests when command mode is on.
     */
    abstract fun enableCommandMode(sflLibrary: LibraryInterface, userKey: String, sharedSecret: String): CAStatus
    abstract fun getData(dataType: DataType): String?
    abstract fun getIncrementalData(dataType: DataType, tag: String?, newTag: Array<String>): List<String?>
    abstract suspend fun requestUpdateImmediately()
    abstract fun unregisterDataTypeListener(dataType: DataType, listener: OnDataTypeListener)
    abstract fun registerDataTypeListener(dataType: DataType, listener: OnDataTypeListener)
    abstract fun sendPushVerification(confirmationToken: String)
    abstract fun registerOnCAConnectionManagerListener(listener: OnCAConnectionManagerListener)
    abstract fun unregisterOnCAConnectionManagerListener(listener: OnCAConnectionManagerListener)
    abstract fun getTimeOfNextUpdate(): Double
    abstract fun getTimeOfLastUpdate(): Double
    abstract fun getTimeOfLastUpdateRequest(): Double
    abstract fun enableHttpLogging()
    abstract fun getUpdateHost(): String
    abstract fun getUploadHost(): String?
    abstract fun getPushToken(): String?
    abstract fun getLocalTAG(): String
    abstract fun getUploadInterval(): Int
    abstract fun addCAExternalRequest(request: CARequest, resultListener: OnCARequestResultListener): CAStatus
    abstract fun checkForConnectivity(): CAConnectivity

    /**
     * Reports its status through the callback rather than as a return value.
     */
    abstract fun wipeUserData(callback: (status: CAStatus) -> Unit)
}
