/*
 * Serializable relapse history: event list, count, and total loss in cents.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RelapseHistoryDto(
    val events: List<RelapseEventDto>,
    val count: Int,
    val totalLossCents: Int
)
