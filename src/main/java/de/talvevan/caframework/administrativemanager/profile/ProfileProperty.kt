package de.talvevan.caframework.administrativemanager.profile

import com.google.gson.annotations.SerializedName

import de.talvevan.caframework.utils.StringUtils
import de.talvevan.caframework.utils.Utils

/**
 * Parameters of the information against which a person can be profiled.
 *
 * @param uid The property’s unique identifier.
 * @param qtype The question type.
 * @param required Whether an answer to this question is required.
 * @param prompts The prompts of the property, keyed by locale.
 * @param options The available answers.
 */
data class ProfileProperty(

    @SerializedName("id")
    var uid: String?,

    @SerializedName("qtype")
    var qtype: QType?,

    @SerializedName("required")
    var required: Boolean = false,

    @SerializedName("prompt")
    private var prompts: Map<String, String>?,

    @SerializedName("options")
    var options: List<Option>
) {

    /**
     * Falls back to the default locale if no prompt for the given locale is defined.
     *
     * @param locale User defined local string
     * @return The prompt string of the given locale.
     */
    fun getPrompt(locale: String): String? {
        // Same fallback rule as Option.getPrompt. Encoded symbols are replaced only in the prompt
        // finally chosen.
        val defaultLocale = Utils.defaultLocale()
        val localized = prompts?.get(locale)
        // A blank prompt counts as missing. For example, {"de": " ", "en": "Age"} with locale "de"
        // and default "en" gives "Age". With no default locale, the blank " " is returned. If the
        // default locale has no entry either, the result is null.
        return if (localized?.isNotBlank() == true || defaultLocale == null) {
            localized
        } else {
            prompts?.get(defaultLocale)
        }?.let { StringUtils.replaceEncodedSymbolsFor(it) }
    }
}
