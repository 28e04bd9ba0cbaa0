package de.talvevan.caframework.utils

import kotlin.jvm.JvmStatic

class StringUtils {

    companion object {

        internal val entities = linkedMapOf(
            "&quot;" to "\"",
            "&apos;" to "\'",
            "&lt;" to "<",
            "&gt;" to ">",
            "&deg;" to "º",
            "&amp;" to "&"
        )

        @JvmStatic
        fun replaceEncodedSymbolsFor(input: String): String {
            var output = input
            // Matching ignores case, so "&AMP;" is replaced too. "&amp;" is replaced last, so
            // "&amp;lt;" ends as "&lt;".
            for ((key, code) in entities) {
                output = output.replace(key, code, true)
            }
            return output
        }
    }

}
