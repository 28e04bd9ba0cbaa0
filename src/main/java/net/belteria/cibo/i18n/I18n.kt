/*
 * Resolves translated strings by language and key, falling back to English, and builds error and
 * notification messages from them. Without setupWithSource, each lookup creates an I18nDefaultImpl
 * for its translations. Error messages try broader keys in turn, while notification messages
 * substitute placeholders.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.common.locale.currentLanguageCode

/**
 * Maps a language code to that language's key-to-text map, and is set only by setupWithSource.
 */
private lateinit var translations: Map<String, Map<String, String>>

public object I18n {
    public fun setupWithSource(source: I18nSource) {
        translations = source.translations
    }

    public fun has(key: String, lang: String? = null): Boolean = get(key, lang) != null

    public fun get(key: String, lang: String? = null): String? {
        // A null language resolves to the current language code and re-enters this overload.
        if (lang == null) return get(key, currentLanguageCode())

        // Fall back to the built-in translations when no source has been set up
        val allTranslations = if (::translations.isInitialized) translations else I18nDefaultImpl().translations

        // An unknown language falls back to English, but a key missing from a found language
        // returns null without trying English.
        val languageDict = allTranslations[lang] ?: allTranslations["en"]

        return languageDict?.get(key)
    }

    private fun appendCode(code: Int?, s: String): String {
        return s + " (Code $code)"
    }

    // Tries the location-specific, plain, then unknown-error keys, appending the code to the first
    // found, and throws only when all three are missing.
    public fun get(errorCode: ErrorCode, errorLocation: ErrorLocation? = null, code: Int? = errorCode.code, lang: String? = null): String {
        get(Keys.error(errorCode, errorLocation), lang)?.let { return appendCode(code, it) }
        get(Keys.error(errorCode), lang)?.let { return appendCode(code, it) }
        get(Keys.error(ErrorCode.UnknownError), lang)?.let { return appendCode(code, it) }
        error("No translation for required key '${Keys.error(ErrorCode.UnknownError)}' found")
    }

    public fun get(notificationCode: NotificationCode, stop: Stop? = null, maxDuration: Int = -1, currentDuration: Int = -1, lang: String? = null): String {
        val string =
            get(Keys.notification(notificationCode), lang) ?: throw IllegalStateException("Could not find translation for notification $notificationCode")

        val replacements = listOf(
            "%MaxDuration%" to maxDuration.toString(),
            "%CurrentDuration%" to currentDuration.toString(),
            "%RemainingDuration%" to (maxDuration - currentDuration).toString(),
            "%Stop%" to (stop?.name ?: "")
        )

        // Example: max 30 and current 10 give a remaining 20, while both defaults of -1 give 0.
        return replacements.fold(string) { str, (placeholder, value) ->
            str.replace(placeholder, value)
        }
    }
}
