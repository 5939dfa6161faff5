/*
 * Holds a decoded activation reply for kotlinx.serialization, and its timestamps stay plain
 * strings.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CpfExclusionActivateResponseDto(
    val ok: Boolean,
    val type: String,
    val months: Int? = null,
    val startedAt: String,
    val expiresAt: String? = null
)
