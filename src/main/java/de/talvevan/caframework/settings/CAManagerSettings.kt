/*
 * Holds the CAManager settings as immutable nullable values, set through a chained Builder whose
 * setters each return the same Builder. Only the language setter checks its input.
 */
package de.talvevan.caframework.settings

/**
 * Contains settings used by CAManager.
 */
class CAManagerSettings(val defaultLanguage: String?, val licenseKey: String?, val initialJsonFile: String?,
                        val registrationKey: String?, val userIdRotationPeriod: Long?) {

    data class Builder(internal var defaultLanguage: String? = null,
                             internal var licenseKey: String? = null,
                             internal var initialJsonFile: String? = null,
                             internal var registrationKey: String? = null,
                             internal var userIdRotationPeriod: Long? = null){

        fun licenseKey(licenseKey: String?) = apply { this.licenseKey = licenseKey }

        fun defaultLanguage(defaultLanguage: String?) =
            apply {
                // Any two-character string passes, so "en" is accepted, while null, "" or "eng"
                // throws. Letters and case are not checked.
                if(defaultLanguage == null || defaultLanguage.length != 2){
                    throw IllegalArgumentException("Language code must be in ISO 639-1 format like: en, de, ru..")
                }
                this.defaultLanguage = defaultLanguage
            }

        fun initialJsonFile(initialJsonFile: String?) = apply { this.initialJsonFile = initialJsonFile }

        fun registrationKey(key: String?) = apply { this.registrationKey = key }

        /**
         * This takes a non-null Long, but the field stays null if it is never called.
         */
        fun userIdRotationPeriod(userIdRotationPeriod: Long): Builder = apply { this.userIdRotationPeriod = userIdRotationPeriod }

        /**
         * The current values are copied into new vals, so later setter calls don't change settings
         * that were already built.
         */
        fun build() = CAManagerSettings(defaultLanguage, licenseKey, initialJsonFile, registrationKey, userIdRotationPeriod)
    }
}
