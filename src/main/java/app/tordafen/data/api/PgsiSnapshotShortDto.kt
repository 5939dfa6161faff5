/*
 * Serializable snapshot record with id, score, band and creation time, but no severity.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PgsiSnapshotShortDto(
    val id: String,
    val score: Int,
    val band: String,
    val createdAt: String
)
