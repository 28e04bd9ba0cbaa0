package net.belteria.cibo

import kotlinx.serialization.json.Json

/** The library's JSON: its own stored data and the backend's answers, which may carry keys it doesn't read. */
internal val json = Json { ignoreUnknownKeys = true }
