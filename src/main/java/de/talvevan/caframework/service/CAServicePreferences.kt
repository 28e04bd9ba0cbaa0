/*
 * Keeps framework state flags in a private SharedPreferences file and leaves the license key and
 * initial content to subclasses. Both timeouts are fixed at 60000 ms.
 */
package de.talvevan.caframework.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Encapsulates the framework local preferences
 */

abstract class CAServicePreferences(val context: Context) {

    companion object {
        private const val KEY_WAS_INITIALIZED = "KEY_WAS_INITIALIZED"
        private const val KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS = "KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS"
    }

    abstract fun getLicenseKey(): String?
    fun getConnectionTimeout() = 60_000
    fun getConnectionReadTimeout() = 60_000
    abstract fun getInitialContent(): String?

    private val sharedPreferences: SharedPreferences = context.applicationContext.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE)

    fun setWasInitialized() {
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_WAS_INITIALIZED, true)
        // apply() queues the write, so the value may not be on disk when this returns.
        editor.apply()
    }

    fun wasInitialized(): Boolean {
        return sharedPreferences.getBoolean(KEY_WAS_INITIALIZED, false)
    }

    fun setInitializationWhileRecreationInProgress(initializationInProgress: Boolean?) {
        val editor = sharedPreferences.edit()
        // Null removes the key instead of storing false.
        if (initializationInProgress == null) {
            editor.remove(KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS)
        } else {
            editor.putBoolean(KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS, initializationInProgress)
        }
        editor.apply()
    }

    fun isInitializationWhileRecreationInProgress(): Boolean? {
        // A missing key reads as false, whether it was never set or was cleared by passing null,
        // so this never returns null.
        return sharedPreferences.getBoolean(KEY_INITIALIZATION_WHILE_RECREATION_IN_PROGRESS, false)
    }

}
