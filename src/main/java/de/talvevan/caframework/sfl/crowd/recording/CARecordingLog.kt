package de.talvevan.caframework.sfl.crowd.recording

/**
 * Gson envelope sending a batch of CALogData entries with license, user and session identifiers.
 */
class CARecordingLog {

    @com.google.gson.annotations.SerializedName("licenseKey") var mLicenseKey : String? = null

    /** Eine eindeutige Identifikation des Nutzers.*/
    @com.google.gson.annotations.SerializedName("userId") var mUserId : String? = null

    /** Eindeutige Session-Id.*/
    @com.google.gson.annotations.SerializedName("sessionid") var mSessionId : String? = null

    /** [List] mit [CALogData] Objekten.*/
    @com.google.gson.annotations.SerializedName("data") var mData : List<CALogData>? = null
}
