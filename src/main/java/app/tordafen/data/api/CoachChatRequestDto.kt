/*
 * Serializable model that pairs a list of earlier CoachMessageDto entries with the new message
 * text.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CoachChatRequestDto(val history: List<CoachMessageDto>, val message: String)
