/*
 * Serializable suggestion payload: kind and value required, reason optional, defaulting to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSuggestionDto(
    val kind: String,
    val value: String,
    val reason: String? = null,
)
