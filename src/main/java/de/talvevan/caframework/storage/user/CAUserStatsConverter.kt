/*
 * Converts user statistics to and from JSON text with Gson, creating a new Gson instance on every
 * call.
 */
package de.talvevan.caframework.storage.user

import com.google.gson.Gson

class CAUserStatsConverter {
    fun fromString(value: String): CAUserStatistics {
        return Gson().fromJson(value, CAUserStatistics::class.java)
    }

    fun toString(userStats: CAUserStatistics): String {
        return Gson().toJson(userStats)
    }
}
