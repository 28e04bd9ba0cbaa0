package de.talvevan.caframework.administrativemanager.profile

import com.google.gson.annotations.SerializedName

import de.talvevan.caframework.utils.StringUtils
import de.talvevan.caframework.utils.Utils

/**
 * An answer option of a profile property.
 *
 * @param uid The option’s unique identifier.
 * @param prompts The prompts of the option, keyed by locale.
 */
data class Option(

    @SerializedName("id")
    var uid: String?,

    @SerializedName("prompt")
    private var prompts: Map<String, String>?
) {

    /**
     * Falls back to the default locale if no prompt for the given locale is defined.
     *
     * @param locale User defined local string
     * @return The prompt string of the given locale.
     */
    fun getPrompt(locale: String): String? {
        val defaultLocale = Utils.defaultLocale()
        val localized = prompts?.get(locale)
        // A missing or blank localized prompt falls back to the default locale. For example,
        // prompts {"en": "Yes"} with locale "de" and default "en" give "Yes". If there is no
        // default locale, the localized value is returned as is, even if blank or null.
        return if (localized?.isNotBlank() == true || defaultLocale == null) {
            localized
        } else {
            prompts?.get(defaultLocale)
        }?.let { StringUtils.replaceEncodedSymbolsFor(it) }
    }

}
