/*
 * Serializable payload with a string id and an integer alertedPartners count, both required.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportRootResponseDto(
    val id: String,
    val alertedPartners: Int,
)
