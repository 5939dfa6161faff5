/*
 * Serializable message entry whose role and content are plain strings that this class does not
 * check.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CoachMessageDto(val role: String, val content: String)
