/*
 * Each provider of translations implements this; I18nDefaultImpl is the English one.
 */
package net.belteria.cibo.i18n

/** Texts by language code, then by key (see [Keys]). */
public interface I18nSource {
    public val translations: Map<String, Map<String, String>>
}
