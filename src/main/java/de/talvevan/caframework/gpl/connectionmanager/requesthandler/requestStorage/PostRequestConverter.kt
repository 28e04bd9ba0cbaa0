/*
 * Turns a string-to-string header map into JSON text for one Room column and parses it back when a
 * row is read.
 */
package de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PostRequestConverter {
    @TypeConverter
    fun mapToString(value: Map<String, String>?): String {
        // A null map is stored as an empty string rather than JSON null.
        return if (value == null)
            ""
        else
            Gson().toJson(value)
    }

    @TypeConverter
    fun stringToMap(value: String): Map<String, String> {
        return Gson().fromJson(value, object : TypeToken<Map<String, String>>() {}.type)
    }
}
