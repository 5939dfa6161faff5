/*
 * Serializable history pairing a list of short snapshots with a separately decoded count.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PgsiHistoryDto(
    val snapshots: List<PgsiSnapshotShortDto>,
    val count: Int,
)
