/*
 * A shared Json instance that tolerates extra keys and loose syntax.
 */
package net.belteria.common.util

import kotlinx.serialization.json.Json

/** Reads JSON that may carry unknown keys or unquoted values. */
val jsonNonstrict = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
