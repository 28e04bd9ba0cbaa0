package de.talvevan.caframework.utils

import kotlin.jvm.JvmStatic

class StringUtils {

    companion object {

        internal val entities = hashMapOf(
            "&quot;" to "\"",
            "&amp;" to "&",
            "&apos;" to "\'",
            "&lt;" to "<",
            "&gt;" to ">",
            "&deg;" to "º"
        )

        @JvmStatic
        fun replaceEncodedSymbolsFor(input: String): String {
            var output = input
            // Matching ignores case, so "&AMP;" is replaced too. HashMap order is unspecified, so
            // "&amp;lt;" may end as "<" or "&lt;".
            for ((key, code) in entities) {
                output = output.replace(key, code, true)
            }
            return output
        }
    }

}
