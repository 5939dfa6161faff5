/*
 * Serializable reply pairing heartsCount with the heartedByMe flag; decoding requires both fields
 * because neither has a default.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HeartTogglerResponseDto(
    val heartsCount: Int,
    val heartedByMe: Boolean,
)
