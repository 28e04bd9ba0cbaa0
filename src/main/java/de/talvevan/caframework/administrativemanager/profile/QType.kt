/*
 * Maps the question-type strings of profile JSON to enum constants through Gson's serialized
 * names, and keeps each string in rawValue.
 */
package de.talvevan.caframework.administrativemanager.profile

import com.google.gson.annotations.SerializedName

/**
 * List of supported question types for profile parameters.
 */
enum class QType(val rawValue: String) {
    @SerializedName("string")
    STRING("string"),
    @SerializedName("bool")
    BOOL("bool"),
    @SerializedName("enum")
    OPTION("enum"),
    @SerializedName("int")
    INT("int"),
    @SerializedName("date")
    DATE("date"),
    /**
     * With no serialized name, Gson matches this constant only by its own name, and its raw value
     * is empty.
     */
    UNKNOWN("");
}
