/*
 * Mirrors each non-null stored last user record into the registrar's userId and lastUserRecord;
 * observe suspends for as long as the flow keeps emitting.
 */
package de.talvevan.caframework.gpl.authenticationmanager.userRegistrar

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

class LastUserRecordObserver(private val userRegistrar: CAUserRegistrar) {

    suspend fun observe() {
        userRegistrar.storageManager.lastUserRecord.onEach {
            if (it != null) {
                userRegistrar.userId = it.userId
                userRegistrar.lastUserRecord = it
            }
        }.collect()
    }
}
