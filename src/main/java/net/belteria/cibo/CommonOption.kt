/*
 * A serializable key and value pair, both strings and both required in JSON.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(val key: String, val value: String)
