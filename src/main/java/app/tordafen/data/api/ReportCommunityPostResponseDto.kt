/*
 * Serializable report result where missing fields decode as ok true, alreadyReported false and
 * hidden false.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportCommunityPostResponseDto(
    val ok: Boolean = true,
    val alreadyReported: Boolean = false,
    val hidden: Boolean = false
)
