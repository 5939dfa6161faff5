/*
 * Serializable leaderboard row; isYou falls back to false when absent from input.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardEntryDto(val name: String, val days: Int, val isYou: Boolean = false)
