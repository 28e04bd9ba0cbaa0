/*
 * Chooses the text to display from a CALocatedText. It tries the entry for the device's language,
 * then the one for the CAManager default language, then the first non-empty entry of any language.
 * The result is passed through StringUtils.replaceEncodedSymbolsFor. The two locale methods read a
 * single entry with no fallback and no symbol replacement.
 */
package de.talvevan.caframework.utils;

import de.talvevan.caframework.CAManager;
import de.talvevan.caframework.data.CALocatedText;

import java.util.Iterator;
import java.util.Locale;

public final class CATextUtils {

    /**
     * Read once when the class loads, so a locale change made afterwards is not reflected here.
     */
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    private CATextUtils() {

        // not used
    }

	/*
    |-----------------------------------------------------------------------------------------------
	| Auxiliary Methods
	|-----------------------------------------------------------------------------------------------
	*/

    static String getFallbackLanguage() {
        // Null when no CAManager instance exists, which makes getText skip the default-language
        // step.
        return CAManager.getInstance() != null ? CAManager.getInstance().getDefaultLanguage() : null;
    }

    /*
    |-----------------------------------------------------------------------------------------------
    | Applogic methods
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Get a string, that is localized and encoded as a LocatedText object. If we only have one
     * language available, that string is returned. If there are no strings available at all,
     * <code>null</code> is returned.
     *
     * @param text the string to localize
     * @return the text
     */
    public static String getText(CALocatedText text) {

        if (text == null) {
            return null;
        }

        final String fallbackLanguage = getFallbackLanguage();
        // Looked up by language code, e.g. "de" for a German device locale.
        String currentText = text.get(DEVICE_LOCALE.getLanguage());

        // An empty string counts as missing and falls through to the next source. Example: with
        // device "fr", default "en" and entries only for "de" and "it", both lookups miss and the
        // loop picks the first non-empty one of those two.
        if (currentText == null || currentText.length() == 0) {

            if (fallbackLanguage != null) {
                currentText = text.get(fallbackLanguage);
            }

            if (currentText == null || currentText.length() == 0) {

                Iterator<String> iter = text.values().iterator();

                while (iter.hasNext()) {
                    String temp = iter.next();

                    if (temp != null && temp.length() > 0) {
                        currentText = temp;
                        break;
                    }
                }
            }
        }

        if (currentText != null) {
            currentText = StringUtils.replaceEncodedSymbolsFor(currentText);
        }

        // The result can still be null. It can also be an empty string, when the device entry was
        // empty, no default language is available and no other entry is non-empty.
        return currentText;
    }

    /**
     * Get a string, that is translated in the specified language
     *
     * @param text  text string
     * @param lang  language locale
     *
     * @return the text for the specified language
     */
    public static String getTextForLocale(CALocatedText text, Locale lang) {

        return text != null ? text.get(lang) : null;
    }

    /**
     * Check whether string has text for given language
     *
     * @param text  text string
     * @param lang  language locale
     *
     * @return true if text is available for the specific language, false otherwise
     */
    public static boolean hasTextForLocale(CALocatedText text, Locale lang) {

        // Unlike getText, an entry that is an empty string still counts as available here.
        return text != null && text.get(lang) != null;
    }
}
