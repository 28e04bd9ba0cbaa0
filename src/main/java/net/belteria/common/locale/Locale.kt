package net.belteria.common.locale

/** The two-letter language code of the device's current locale, e.g. "de". */
fun currentLanguageCode(): String = java.util.Locale.getDefault().language
