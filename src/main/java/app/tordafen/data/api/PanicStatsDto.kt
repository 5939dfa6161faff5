/*
 * Holds panic statistics counts, top triggers and peak hour, decoded with kotlinx.serialization.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as zero, empty or null.
 */
@Serializable
data class PanicStatsDto(
    val total: Int = 0,
    val resisted: Int = 0,
    val relapsed: Int = 0,
    val resistanceRate: Int = 0,
    val topTriggers: List<TriggerCountDto> = emptyList(),
    val peakHour: Int? = null,
)
