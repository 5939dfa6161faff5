/*
 * Serializable health-check payload; uptime decodes as null when the JSON omits it.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HealthDto(
    val status: String,
    val uptime: Long? = null,
)
