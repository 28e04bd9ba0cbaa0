/*
 * Holds one recorded event as nullable fields that Gson maps to the JSON keys named in the
 * SerializedName annotations. The Kotlin property names differ from those keys, so renaming a
 * property leaves the JSON unchanged, while editing an annotation string changes the key that is
 * read and written.
 */
package de.talvevan.caframework.sfl.crowd.recording

class  CALogData {

    @com.google.gson.annotations.SerializedName("distance") var mDistance : Float? = null

    /** Breitengradposition des Events.*/
    @com.google.gson.annotations.SerializedName("latitude") var mLatitude : Double? = null

    /** Der client eindeutige Zeitstempel als numerischer Wert.*/
    @com.google.gson.annotations.SerializedName("creationTime") var mCreationTime : Double? = null

    /** Längengradposition des Events.*/
    @com.google.gson.annotations.SerializedName("longitude") var mLongitude : Double? = null

    @com.google.gson.annotations.SerializedName("heading") var mHeading : Int? = null

    @com.google.gson.annotations.SerializedName("speed") var mSpeed : Double? = null

    @com.google.gson.annotations.SerializedName("type") var mType : String? = null

    /** Angabe für die Accuracy des Sensors.*/
    @com.google.gson.annotations.SerializedName("precision") var mPrecision : Int? = null

    @com.google.gson.annotations.SerializedName("device") var mDevice : String? = null

    @com.google.gson.annotations.SerializedName("debug") var debug : String? = null
}
