/*
 * Five serializable counts, each defaulting to 0, so fields missing during decoding read as zero.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DashboardCountsDto(
    val panicEvents: Int = 0,
    val partnerAlerts: Int = 0,
    val lessonsCompleted: Int = 0,
    val relapses: Int = 0,
    val daysWithBlockedAttempts: Int = 0,
)
