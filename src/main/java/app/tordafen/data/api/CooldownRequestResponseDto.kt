/*
 * Holds a decoded cooldown reply; unlockAt stays a plain, unparsed string.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CooldownRequestResponseDto(
    val id: String,
    val actionType: String,
    val unlockAt: String,
    val status: String
)
