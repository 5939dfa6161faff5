/*
 * Serializable blocklist suggestion record; a missing reason decodes to its null default.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BlocklistSuggestionDto(
    val id: String,
    val kind: String,
    val value: String,
    val reason: String? = null,
    val status: String,
    val createdAt: String,
)
