/*
 * Stores license-check and heartbeat state in a private SharedPreferences file, one key per value.
 * Most setters treat a neutral value (0, 0L or null) as "remove the key", so the matching getter
 * falls back to the same default. The user id is also cached in memory after the first read. Every
 * write goes through apply(), which updates the in-memory preferences at once and writes to disk
 * in the background.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import android.content.Context
import android.content.SharedPreferences

import de.talvevan.caframework.utils.ObjectSerializerUtils

/**
 * Persistence of license check results and related state.
 */

internal class CAAuthenticationManagerPrefs(context: Context) {

    companion object {
        /**
         * The preferences file is named after this class's fully qualified name.
         */
        private val NAME = CAAuthenticationManagerPrefs::class.java.name

        private const val KEY_APP_VERSION = "app_version"
        private const val KEY_FAILURE_START_DATE = "failure_start_date"
        private const val KEY_FAILURE_COUNTER = "failure_counter"
        private const val KEY_HEARTBEAT_UPLOAD_DATE = "heartbeat_upload_date"
        private const val KEY_STATISTICS = "statistics"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_GRACE_PERIOD = "grace_period"
        private const val KEY_OFFLINE_MODE = "offline_mode"
    }

    /**
     * In-memory copy of the stored user id; while it is null, getUserId reads the preferences
     * again.
     */
    private var _userId: String? = null
    private val mAppPreferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun setAppVersion(appVersion: String?) {
        mAppPreferences.edit().putString(KEY_APP_VERSION, appVersion).apply()
    }

    /**
     * When the key is unset this returns the four-letter string "null", not a Kotlin null.
     */
    val appVersion: String?
        get() = mAppPreferences.getString(KEY_APP_VERSION, "null")

    fun getFailureCounter(): Int {
        return mAppPreferences.getInt(KEY_FAILURE_COUNTER, 0)
    }

    fun setFailureCounter(value: Int) {
        val editor = mAppPreferences.edit()
        // Removing the key instead of storing 0 keeps the file small; getFailureCounter still
        // returns 0 through its default.
        if (value == 0) {
            editor.remove(KEY_FAILURE_COUNTER)
        } else {
            editor.putInt(KEY_FAILURE_COUNTER, value)
        }
        editor.apply()
    }

    fun getFailureStartTime(): Long {
        return mAppPreferences.getLong(KEY_FAILURE_START_DATE, 0L)
    }

    fun setFailureStartTime(value: Long) {
        val editor = mAppPreferences.edit()
        // The three time setters follow the same rule: 0L clears the key, and the getter then
        // returns its default of 0L.
        if (value == 0L) {
            editor.remove(KEY_FAILURE_START_DATE)
        } else {
            editor.putLong(KEY_FAILURE_START_DATE, value)
        }
        editor.apply()
    }

    fun getLastCheckTime(): Long {
        return mAppPreferences.getLong(KEY_LAST_CHECK, 0L)
    }

    fun setLastCheckTime(value: Long) {
        val editor = mAppPreferences.edit()
        if (value == 0L) {
            editor.remove(KEY_LAST_CHECK)
        } else {
            editor.putLong(KEY_LAST_CHECK, value)
        }
        editor.apply()
    }

    fun getLastHeartbeatTime(): Long {
        return mAppPreferences.getLong(KEY_HEARTBEAT_UPLOAD_DATE, 0L)
    }

    fun setLastHeartbeatTime(value: Long) {
        val editor = mAppPreferences.edit()
        if (value == 0L) {
            editor.remove(KEY_HEARTBEAT_UPLOAD_DATE)
        } else {
            editor.putLong(KEY_HEARTBEAT_UPLOAD_DATE, value)
        }
        editor.apply()
    }

    /**
     * The object is stored as a string produced by ObjectSerializerUtils; assigning null removes
     * the entry.
     */
    var systemStatisticUploadData: CASystemStatisticUploadData?
        get() = ObjectSerializerUtils.stringToObject(
            mAppPreferences.getString(KEY_STATISTICS, null),
            CASystemStatisticUploadData::class.java
        )
        set(systemStatisticUploadData) {
            val editor = mAppPreferences.edit()
            if (systemStatisticUploadData == null) {
                editor.remove(KEY_STATISTICS)
            } else {
                editor.putString(
                    KEY_STATISTICS,
                    ObjectSerializerUtils.objectToString(systemStatisticUploadData)
                )
            }
            editor.apply()
        }

    fun getUserId(): String? {
        // After the first non-null read, later calls return the cached value without touching the
        // preferences.
        if (_userId == null) {
            _userId = mAppPreferences.getString(KEY_USER_ID, null)
        }
        return _userId
    }

    fun setUserId(userId: String?) {
        // The cache is updated before the write, so getUserId returns the new value even before
        // apply() reaches disk.
        _userId = userId

        val editor = mAppPreferences.edit()
        if (userId == null) {
            editor.remove(KEY_USER_ID)
        } else {
            editor.putString(KEY_USER_ID, userId)
        }
        editor.apply()
    }

    val isGracePeriod: Boolean
        get() = mAppPreferences.getBoolean(KEY_GRACE_PERIOD, false)

    fun setGracePeriod(gracePeriod: Boolean) {
        val editor = mAppPreferences.edit()
        // Unlike the other setters, false is written explicitly rather than removing the key.
        editor.putBoolean(KEY_GRACE_PERIOD, gracePeriod)
        editor.apply()
    }

    fun setOfflineMode(offlineMode: Boolean?) {
        val editor = mAppPreferences.edit()
        if (offlineMode == null) {
            editor.remove(KEY_OFFLINE_MODE)
        } else {
            editor.putBoolean(KEY_OFFLINE_MODE, offlineMode)
        }
        editor.apply()
    }

    /**
     * Returns false both when the flag was never set and after setOfflineMode(null) has removed
     * it.
     */
    val isOfflineMode: Boolean?
        get() = mAppPreferences.getBoolean(KEY_OFFLINE_MODE, false)
}
