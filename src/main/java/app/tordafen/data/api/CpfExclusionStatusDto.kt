/*
 * Serializable status record in which only active is required; absent optional fields decode as
 * null, and expired decodes as false.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CpfExclusionStatusDto(
    val active: Boolean,
    val type: String? = null,
    val months: Int? = null,
    val startedAt: String? = null,
    val expiresAt: String? = null,
    val expired: Boolean = false
)
