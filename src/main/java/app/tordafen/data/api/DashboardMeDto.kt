/*
 * Serializable dashboard payload pairing counts with a generatedAt string, both required when
 * decoding.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DashboardMeDto(
    val counts: DashboardCountsDto,
    val generatedAt: String
)
