/*
 * Serializable leaderboard payload with its entries; an omitted position decodes as null and an
 * omitted participant count as zero.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardDto(
    val entries: List<LeaderboardEntryDto>,
    val myPosition: Int? = null,
    val totalParticipants: Int = 0,
)
