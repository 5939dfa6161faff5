/*
 * Serializable community post with no default values, so decoding fails if the payload lacks any
 * field; type and createdAt stay raw strings.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CommunityPostDto(
    val id: String,
    val anonHandle: String,
    val content: String,
    val type: String,
    val createdAt: String,
    val heartsCount: Int,
    val heartedByMe: Boolean,
    val mine: Boolean,
)
