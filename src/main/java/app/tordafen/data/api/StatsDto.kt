/*
 * Holds a statistics payload for kotlinx.serialization, carrying each money amount both as integer
 * cents and as a preformatted string.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero, "0.00" or null instead of
 * failing; only the last three counts are nullable.
 */
@Serializable
data class StatsDto(
    val currentStreakDays: Int = 0,
    val totalCleanDays: Int = 0,
    val shieldsAvailable: Int = 0,
    val blockedAttempts: Int = 0,
    val moneySavedCents: Int = 0,
    val moneySavedBRL: String = "0.00",
    val investedCents: Int = 0,
    val investedBRL: String = "0.00",
    val investmentBonusCents: Int = 0,
    val investmentBonusBRL: String = "0.00",
    val projectedYearSavingsCents: Int = 0,
    val projectedYearSavingsBRL: String = "0.00",
    val projectedYearWithYieldCents: Int = 0,
    val projectedYearWithYieldBRL: String = "0.00",
    val total: Int? = null,
    val last24h: Int? = null,
    val last7d: Int? = null
)
