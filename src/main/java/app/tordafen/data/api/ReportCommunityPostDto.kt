/*
 * Serializable report payload where the reason is required and the note defaults to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportCommunityPostDto(
    val reason: String,
    val note: String? = null
)
