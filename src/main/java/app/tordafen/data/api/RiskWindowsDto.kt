/*
 * Serializable bundle of RiskWindowDto entries plus sample size, personalization flag and message.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RiskWindowsDto(
    val windows: List<RiskWindowDto>,
    val sampleSize: Int,
    val isPersonalized: Boolean,
    val message: String,
)
