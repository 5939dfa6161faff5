/*
 * Serializable payload pairing a required resolution with an optional note that defaults to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResolvePanicDto(
    val resolution: String,
    val note: String? = null,
)
