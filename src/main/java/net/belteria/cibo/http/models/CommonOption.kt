/*
 * A key-value option, sent in the check-in payload's commonOptions list.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(val key: String, val value: String)
