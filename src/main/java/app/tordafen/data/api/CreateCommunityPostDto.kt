/*
 * Serializable body holding post content and a type string, both required when decoding.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCommunityPostDto(
    val content: String,
    val type: String
)
