/*
 * Serializable payload holding one required integer, freezesRemaining, with no default value.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UseFreezeResponseDto(val freezesRemaining: Int)
