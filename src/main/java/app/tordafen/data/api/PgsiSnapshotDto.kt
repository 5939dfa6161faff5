/*
 * Kotlinx-serializable snapshot record whose severity may be missing, then decoding to null.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PgsiSnapshotDto(
    val id: String,
    val score: Int,
    val band: String,
    val severity: String? = null,
    val createdAt: String
)
