/*
 * Serializable model carrying one reply string, its only mapped field.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CoachChatResponseDto(val reply: String)
