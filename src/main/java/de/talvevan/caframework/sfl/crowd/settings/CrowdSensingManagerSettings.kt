package de.talvevan.caframework.sfl.crowd.settings

import de.talvevan.caframework.sfl.crowd.CACrowdSensingManager

/**
 * Optional settings for crowdsensing.
 *
 * @property sessionLoggingToFile Determines, if available messages in the session e.g. sent, failed, pending messages are logged to file.
 * @property uploadMode Sets, if crowdsensing messages are sent at once into the background or buffered. See [CACrowdSensingManager.UploadMode]
 * @property uploadModeInterval Defines the interval for the [CACrowdSensingManager.UploadMode.INTERVAL] upload mode.
 * @property bufferedUploadModeMillis Buffer time in milliseconds for the buffered upload mode.
 */
class CrowdSensingManagerSettings(
    val sessionLoggingToFile: Boolean?,
    val uploadMode: CACrowdSensingManager.UploadMode?,
    val uploadModeInterval: Long?,
    val bufferedUploadModeMillis: Long?
) {
    /**
     * Any value not set here stays null in the built settings.
     */
    class Builder {
        internal var sessionLoggingToFile: Boolean? = null
        internal var uploadMode: CACrowdSensingManager.UploadMode? = null
        internal var uploadModeInterval: Long? = null
        internal var bufferedUploadModeMillis: Long? = null

        fun uploadMode(mode: CACrowdSensingManager.UploadMode) = apply { this.uploadMode = mode }
        fun uploadModeInterval(interval: Long) = apply { this.uploadModeInterval = interval }
        /**
         * Stores the argument unchanged as milliseconds.
         */
        fun bufferedUploadModeHours(millis: Long) = apply { this.bufferedUploadModeMillis = millis }

        /**
         * The builder holds only immutable values, so changing it after build() never alters
         * settings already built.
         */
        fun build() = CrowdSensingManagerSettings(
            sessionLoggingToFile,
            uploadMode,
            uploadModeInterval,
            bufferedUploadModeMillis
        )
    }
}
