/*
 * Serializable availability data where lastAnsweredAt may be missing and defaults to null, while
 * the other fields are required.
 */
package app.tordafen.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PgsiAvailabilityDto(
    val lastAnsweredAt: String? = null,
    val nextAvailableAt: String,
    val canRetake: Boolean,
)
