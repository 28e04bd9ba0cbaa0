/*
 * Room type converters that turn the array, location and string-list fields into JSON text and
 * back with Gson. Every call builds a new Gson instance.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage

import androidx.room.TypeConverter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores the fields of [CAClassificationEvent] that SQLite has no type for as JSON text.
 */
class Converters {
    @TypeConverter
    fun fromDoubleArray(value: DoubleArray): String = Gson().toJson(value)

    /**
     * Parses only text in the JSON array form written by fromDoubleArray.
     */
    @TypeConverter
    fun toDoubleArray(value: String): DoubleArray = Gson().fromJson(value, DoubleArray::class.java)

    @TypeConverter
    fun fromLocation(value: CAClassificationEventLocation): String = Gson().toJson(value)

    @TypeConverter
    fun toLocation(value: String): CAClassificationEventLocation =
        Gson().fromJson(value, CAClassificationEventLocation::class.java)

    @TypeConverter
    fun fromStringList(value: List<String>): String = Gson().toJson(value)

    /**
     * A TypeToken carries the List<String> type, since a plain List class would lose the element
     * type at runtime.
     */
    @TypeConverter
    fun toStringList(value: String): List<String> =
        Gson().fromJson(value, object : TypeToken<List<String>>() {}.type)
}
