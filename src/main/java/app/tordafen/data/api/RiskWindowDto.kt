/*
 * Serializable slot keyed by weekday and hour, carrying a count and a score.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RiskWindowDto(
    val weekday: Int,
    val hour: Int,
    val count: Int,
    val score: Double,
)
